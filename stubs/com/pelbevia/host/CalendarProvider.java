package com.pelbevia.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. The device's user puts events in through insert on CalendarContract.Events (title, start,
 * end, all-day, colour as an ARGB int with 0 for none, the calendar's display name); a query on
 * the Instances URI (instances/when/begin/end) answers the asked columns of every event that
 * overlaps the range, in the asked sort order. There are no recurrence rules: each event is one
 * instance. The start and the tests register it with Robolectric.setupContentProvider.
 */
public class CalendarProvider extends ContentProvider {

    private final List<Map<String, Object>> instances = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Map<String, Object> row = new HashMap<>();
        row.put(Instances.TITLE, values.getAsString(Events.TITLE));
        row.put(Instances.BEGIN, values.getAsLong(Events.DTSTART));
        row.put(Instances.END, values.getAsLong(Events.DTEND));
        Integer allDay = values.getAsInteger(Events.ALL_DAY);
        row.put(Instances.ALL_DAY, allDay == null ? 0 : allDay);
        Integer color = values.getAsInteger(Events.EVENT_COLOR);
        row.put(Instances.DISPLAY_COLOR, color == null ? 0 : color);
        row.put(Instances.CALENDAR_DISPLAY_NAME, values.getAsString(Events.CALENDAR_DISPLAY_NAME));
        instances.add(row);
        return ContentUris.withAppendedId(Events.CONTENT_URI, instances.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> path = uri.getPathSegments();
        long begin = Long.parseLong(path.get(path.size() - 2));
        long end = Long.parseLong(path.get(path.size() - 1));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : instances) {
            if ((Long) row.get(Instances.BEGIN) < end && (Long) row.get(Instances.END) > begin) {
                found.add(row);
            }
        }
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<Map<String, Object>> by = (a, b) -> compare(a.get(order[0]), b.get(order[0]));
            found.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Numbers compare as numbers, the rest as text. */
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
