/*
 * Tests the DeviceCalendar plugin by posting calls through Page, which starts MainActivity under
 * Robolectric with a calendar content provider, and then reading the parsed replies. grant() gives
 * READ_CALENDAR through the shadow application, and event() inserts rows into the Events provider
 * so that eventsBetween has data to read. Ranges are sent as raw epoch-millis numbers built by
 * range().
 */
package com.pelbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.CalendarContract.Events;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarTest {

    /** Epoch millis, as the page sends them (Capacitor reads from and to as longs only). */
    private static final long T = 1_800_000_000_000L;

    private Page page;

    @Before
    public void start() {
        page = Page.start();
    }

    private void grant() {
        shadowOf(page.app.get().getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
    }

    /**
     * Unwraps data from a success reply; on an error reply getJSONObject throws, so the test fails
     * at that call.
     */
    private JSONObject data(String method, String options) throws Exception {
        return page.call("DeviceCalendar", method, options).getJSONObject("data");
    }

    /**
     * allDay is 0 or 1 and color is an ARGB int; a color of 0 comes back to the page as an empty
     * string.
     */
    private void event(String title, long start, long end, int allDay, int color, String calendar) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, start);
        values.put(Events.DTEND, end);
        values.put(Events.ALL_DAY, allDay);
        values.put(Events.EVENT_COLOR, color);
        values.put(Events.CALENDAR_DISPLAY_NAME, calendar);
        page.app.get().getContentResolver().insert(Events.CONTENT_URI, values);
    }

    private static String range(long from, long to) {
        return "{\"from\":" + from + ",\"to\":" + to + "}";
    }

    @Test
    public void permissionIsCheckedAndRequestedThroughAndroid() throws Exception {
        assertFalse(data("checkPermission", "{}").getBoolean("granted"));

        assertTrue(page.requestAndGrant("DeviceCalendar", Manifest.permission.READ_CALENDAR)
                .getJSONObject("data").getBoolean("granted"));

        assertTrue(data("requestPermission", "{}").getBoolean("granted"));
        assertTrue(data("checkPermission", "{}").getBoolean("granted"));
    }

    @Test
    public void eventsBetweenListsTheRangeByStart() throws Exception {
        grant();
        event("Dentist", T + 5_000, T + 6_000, 0, 0, "Home");
        event("", T + 2_000, T + 3_000, 1, 0xFF336699, "Work");
        event("Later", T + 20_000, T + 21_000, 0, 0, "Home");
        // Sorted by start, not by insertion: Work at T+2000 comes before Dentist at T+5000, and
        // Later at T+20000 lies past to=T+10000 and is left out. An empty title becomes
        // (untitled), and 0xFF336699 becomes #336699 without its alpha byte.
        assertEquals("{\"granted\":true,\"events\":["
                + "{\"title\":\"(untitled)\",\"start\":" + (T + 2_000) + ",\"end\":" + (T + 3_000)
                + ",\"allDay\":true,\"color\":\"#336699\",\"calendar\":\"Work\"},"
                + "{\"title\":\"Dentist\",\"start\":" + (T + 5_000) + ",\"end\":" + (T + 6_000)
                + ",\"allDay\":false,\"color\":\"\",\"calendar\":\"Home\"}]}",
                data("eventsBetween", range(T + 1_000, T + 10_000)).toString());
    }

    @Test
    public void eventsBetweenRejectsABadRangeAndAnswersNothingWithoutPermission() throws Exception {
        // Missing to, missing from, and to equal to from all fail with the same message, since the
        // rule is to > from.
        for (String options : new String[] {"{\"to\":" + T + "}", "{\"from\":" + T + "}", range(T, T)}) {
            JSONObject reply = page.call("DeviceCalendar", "eventsBetween", options);
            assertEquals("from/to must be epoch millis with to > from",
                    reply.getJSONObject("error").getString("message"));
        }
        // Permission was never granted here, so the stored event stays hidden: the reply succeeds
        // with granted false and no events rather than failing.
        event("Dentist", T + 5_000, T + 6_000, 0, 0, "Home");
        assertEquals("{\"granted\":false,\"events\":[]}",
                data("eventsBetween", range(T + 1_000, T + 10_000)).toString());
    }
}
