package com.pelbevia.app;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Capacitor plugin that shows (or cancels) one ongoing notification:
 * "what the current planetary hour favours".
 *
 * The planetary-hour table is passed in from the web app as a JSON payload.
 *
 * Receives from web:
 *   schedule({ hours: [...] }) — the day's { start, end, title, body, expanded,
 *     color, goodLine, goodColor, careLine, careColor, trendArrow, trendColor }
 *     windows; the notifier picks the active one.
 *   cancel()                   — drop the notification + forget the table
 */
@CapacitorPlugin(
    name = "HourNotification",
    permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) }
)
public class HourNotification extends Plugin {

    static final String NOTIFY = "notifications";
    static final String EXTRA_TAP = "pelbevia.tap";

    /** Live instance so a tap can be pushed as a "tap" event when the app is
     *  already running, in addition to the polled consumeTap(). */
    private static volatile HourNotification live;

    // Set by a notification tap until consumeTap() drains it.
    private static final AtomicBoolean PENDING_TAP = new AtomicBoolean(false);

    @PluginMethod
    public void checkPermission(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", hasNotificationPermission());
        call.resolve(out);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (hasNotificationPermission()) {
            JSObject out = new JSObject();
            out.put("granted", true);
            call.resolve(out);
            return;
        }
        requestPermissionForAlias(NOTIFY, call, "permissionResult");
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", hasNotificationPermission());
        call.resolve(out);
    }

    /**
     * Cache the day's planetary-hour table and refresh the notification:
     * { shown, count }. shown=false (reason "permission") means nothing was
     * cached or posted because notification permission isn't granted; a denied
     * permission resolves rather than rejects.
     */
    @PluginMethod
    public void schedule(PluginCall call) {
        JSArray hours = call.getArray("hours");
        if (hours == null || hours.length() == 0) {
            call.reject("hours must be a non-empty array");
            return;
        }

        // Checked before saving, so a denied permission leaves any earlier cached table untouched.
        if (!hasNotificationPermission()) {
            JSObject out = new JSObject();
            out.put("shown", false);
            out.put("reason", "permission");
            call.resolve(out);
            return;
        }

        // Save must come first: refresh reads the table back from preferences, not from this call.
        HourNotifier.save(getContext(), hours.toString());
        HourNotifier.refresh(getContext());

        JSObject out = new JSObject();
        out.put("shown", true);
        // count is the number of windows received; shown stays true even when none covers now and
        // refresh cancels the notification.
        out.put("count", hours.length());
        call.resolve(out);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        HourNotifier.cancelAll(getContext());
        call.resolve();
    }

    // ─── Tap handoff: notification -> MainActivity.noteNotificationTap ->
    //     rememberTap() -> (a) push a "tap" event to live JS, (b) keep
    //     PENDING_TAP set for a later consumeTap() poll. ───

    @Override
    public void load() { live = this; }

    // Clear only if still this instance, so a newer loaded instance isn't dropped.
    @Override
    protected void handleOnDestroy() { if (live == this) live = null; }

    static void rememberTap() {
        // Set before notifying, so a listener that calls consumeTap in response sees true.
        PENDING_TAP.set(true);
        // Read once into a local, since handleOnDestroy may null the field in between.
        HourNotification inst = live;
        // The flag stays set after the event, so one later consumeTap still returns true.
        if (inst != null) inst.notifyListeners("tap", new JSObject());
    }

    /**
     * True (once) if a tap on this notification is pending. Backstop for the
     * pushed "tap" event.
     */
    @PluginMethod
    public void consumeTap(PluginCall call) {
        JSObject out = new JSObject();
        // getAndSet drains the flag: a second poll without a new tap returns false.
        out.put("tapped", PENDING_TAP.getAndSet(false));
        call.resolve(out);
    }

    private boolean hasNotificationPermission() {
        // Before API 33 posting needs no runtime permission, so it counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return getPermissionState(NOTIFY) == PermissionState.GRANTED;
    }
}
