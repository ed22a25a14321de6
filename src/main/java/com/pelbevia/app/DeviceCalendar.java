/*
 * Exposes the device calendar to the web layer as a Capacitor plugin with three callable methods
 * that share one permission alias. checkPermission and requestPermission both resolve { granted };
 * a request that still needs the user goes through the system dialog and resumes in
 * permissionResult. eventsBetween validates its range, then queries the calendar provider's
 * Instances table for that span and maps each row to a plain JS object. A missing permission,
 * whether known beforehand or raised as SecurityException during the query, resolves with granted
 * false and an empty list instead of rejecting.
 */
package com.pelbevia.app;

import android.Manifest;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Reads the device's own calendar via the CalendarContract.Instances API, so
 * instance expansion (recurring events, all-day, exceptions) is done by the OS
 * provider.
 */
@CapacitorPlugin(
    name = "DeviceCalendar",
    permissions = { @Permission(alias = "calendar", strings = { Manifest.permission.READ_CALENDAR }) }
)
public class DeviceCalendar extends Plugin {

    // Alias matching the @Permission declaration; getPermissionState and requestPermissionForAlias
    // look the permission up by this string.
    static final String READ = "calendar";

    @PluginMethod
    public void checkPermission(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", getPermissionState(READ) == PermissionState.GRANTED);
        call.resolve(out);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (getPermissionState(READ) == PermissionState.GRANTED) {
            JSObject out = new JSObject();
            out.put("granted", true);
            call.resolve(out);
            return;
        }
        // The callback is found by its method name, so renaming permissionResult breaks the
        // resumed call.
        requestPermissionForAlias(READ, call, "permissionResult");
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", getPermissionState(READ) == PermissionState.GRANTED);
        call.resolve(out);
    }

    /**
     * All device-calendar instances between from and to (epoch ms), expanded by
     * the OS. Returns { granted, events: [{ title, start, end, allDay, color,
     * calendar }] }. `color` is the provider's own #RRGGBB, "" if unset.
     */
    @PluginMethod
    public void eventsBetween(PluginCall call) {
        final Long from = call.getLong("from");
        final Long to = call.getLong("to");
        // Equal bounds count as an empty range and are rejected as well.
        if (from == null || to == null || to <= from) {
            call.reject("from/to must be epoch millis with to > from");
            return;
        }
        if (getPermissionState(READ) != PermissionState.GRANTED) {
            JSObject out = new JSObject();
            out.put("granted", false);
            out.put("events", new JSArray());
            call.resolve(out);
            return;
        }

        Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // Begin and end are appended as path segments, begin first, and the provider reads them as
        // the query range.
        ContentUris.appendId(b, from);
        ContentUris.appendId(b, to);

        // This column order fixes the indices 0 to 5 read in the loop below; reordering it
        // misreads every field.
        final String[] proj = new String[] {
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.DISPLAY_COLOR,   // display colour, ARGB int
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
        };

        JSArray events = new JSArray();
        try (Cursor c = getContext().getContentResolver()
                .query(b.build(), proj, null, null,
                        CalendarContract.Instances.BEGIN + " ASC")) {
            // A null cursor skips the loop, so the call resolves with an empty list.
            while (c != null && c.moveToNext()) {
                JSObject ev = new JSObject();
                String title = c.getString(0);
                ev.put("title", (title == null || title.isEmpty()) ? "(untitled)" : title);
                ev.put("start", c.getLong(1));
                ev.put("end", c.getLong(2));
                ev.put("allDay", c.getInt(3) == 1);
                int color = c.getInt(4); // 0 when the provider has no colour
                // Alpha is masked off before formatting, so 0xFF3366CC becomes "#3366CC".
                ev.put("color", color == 0 ? "" : String.format("#%06X", (0xFFFFFF & color)));
                ev.put("calendar", c.getString(5));
                events.put(ev);
            }
        } catch (SecurityException e) {
            JSObject out = new JSObject();
            out.put("granted", false);
            out.put("events", new JSArray());
            call.resolve(out);
            return;
        }

        JSObject out = new JSObject();
        out.put("granted", true);
        out.put("events", events);
        call.resolve(out);
    }
}
