/*
 * Tests the HourNotification plugin and HourNotifier: schedule takes a table of hour windows,
 * shows the window covering now as an ongoing notification, and arms an alarm for the next
 * boundary, which HourAlarmReceiver answers. Tests read the system through Robolectric shadows:
 * the notification by HourNotifier.NOTIFICATION_ID, the alarm manager's scheduled alarms, and
 * RemoteViews inflated into a FrameLayout so their text can be read. window() and schedule() build
 * the JSON the page would send, and windows are placed relative to the wall-clock time taken in
 * start().
 */
package com.pelbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.ColorUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class HourNotificationTest {

    private Page page;
    private Application app;
    private long now;

    @Before
    public void start() {
        page = Page.start();
        app = page.app.get().getApplication();
        // Windows straddle this instant by a minute, so the first window still covers the present
        // however long the test takes to run.
        now = System.currentTimeMillis();
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * extra is spliced in raw before the closing brace, so it must begin with a comma; the body is
     * always the title plus " body".
     */
    private static String window(long start, long end, String title, String extra) {
        return "{\"start\":" + start + ",\"end\":" + end + ",\"title\":\"" + title
                + "\",\"body\":\"" + title + " body\"" + extra + "}";
    }

    private JSONObject schedule(String... windows) {
        return page.call("HourNotification", "schedule",
                "{\"hours\":[" + String.join(",", windows) + "]}");
    }

    /**
     * Returns null once the notification is cancelled, which several tests assert.
     */
    private Notification shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(HourNotifier.NOTIFICATION_ID);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Builds the RemoteViews into real views so that their TextViews and ImageViews can be found
     * by layout id.
     */
    private View inflate(android.widget.RemoteViews views) {
        return views.apply(app, new FrameLayout(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void permissionIsCheckedAndRequestedThroughAndroid() throws Exception {
        // Asked before any grant, because Robolectric starts with POST_NOTIFICATIONS denied.
        JSONObject denied = page.call("HourNotification", "checkPermission", "{}");
        assertFalse(denied.getJSONObject("data").getBoolean("granted"));

        assertTrue(page.requestAndGrant("HourNotification", Manifest.permission.POST_NOTIFICATIONS)
                .getJSONObject("data").getBoolean("granted"));

        JSONObject granted = page.call("HourNotification", "checkPermission", "{}");
        assertTrue(granted.getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void scheduleShowsTheCoveringWindowInZonesAndArmsTheNextStart() throws Exception {
        grant();
        // Three back-to-back windows: Sun covers now and is shown, and Venus starts at now+60000,
        // which is where the next alarm must be armed.
        JSONObject reply = schedule(
                window(now - 60_000, now + 60_000, "Sun", ",\"goodLine\":\"Ask\",\"careLine\":\"Rest\""),
                window(now + 60_000, now + 120_000, "Venus", ""),
                window(now + 120_000, now + 180_000, "Mercury", ""));
        // count echoes the three windows sent, not only the one shown.
        assertEquals("{\"shown\":true,\"count\":3}", reply.getJSONObject("data").toString());

        Notification n = shown();
        assertEquals(HourNotifier.CHANNEL_ID, n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Sun", n.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Sun body", n.extras.getString(NotificationCompat.EXTRA_TEXT));
        // goodLine and careLine switch to custom layouts: a small one in contentView and an
        // expanded one in bigContentView.
        View small = inflate(n.contentView);
        assertEquals("Ask", text(small, R.id.notif_good));
        assertEquals("Rest", text(small, R.id.notif_care));
        View big = inflate(n.bigContentView);
        assertEquals("Sun", text(big, R.id.notif_title));
        assertEquals("Sun body", text(big, R.id.notif_expanded));

        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(now + 60_000, alarm.getTriggerAtMs());
        // The alarm must wake HourAlarmReceiver, the receiver that redraws at each boundary.
        Intent wake = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(HourAlarmReceiver.class.getName(), wake.getComponent().getClassName());

        // Without a care line that row is gone.
        schedule(window(now - 60_000, now + 60_000, "Sun", ",\"goodLine\":\"Ask\",\"careLine\":\"\""));
        // An empty careLine counts as absent and hides the whole row with GONE, not just its text.
        assertEquals(View.GONE, inflate(shown().contentView).findViewById(R.id.notif_care).getVisibility());
    }

    @Test
    public void scheduleWithoutZoneLinesShowsBigTextFallingBackToBody() {
        grant();
        // With no zone lines, contentView stays null (the standard template), and the big text
        // falls back to body because no expanded text was given.
        schedule(window(now - 60_000, now + 60_000, "Moon", ""));
        Notification n = shown();
        assertNull(n.contentView);
        assertEquals("Moon body", n.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());

        schedule(window(now - 60_000, now + 60_000, "Moon", ",\"expanded\":\"All of it\""));
        assertEquals("All of it", shown().extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void scheduleRejectsNoHoursAndWithoutPermissionKeepsTheTable() throws Exception {
        // An empty array and a missing hours key fail the same way.
        for (String options : new String[] {"{\"hours\":[]}", "{}"}) {
            JSONObject reply = page.call("HourNotification", "schedule", options);
            assertFalse(reply.getBoolean("success"));
            assertEquals("hours must be a non-empty array", reply.getJSONObject("error").getString("message"));
        }

        grant();
        // Mars is stored while permission holds. The Saturn schedule after the denial must leave
        // that table in place, and refresh() proves it by drawing Mars once the grant is back.
        schedule(window(now - 60_000, now + 60_000, "Mars", ""));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject reply = schedule(window(now - 60_000, now + 60_000, "Saturn", ""));
        assertEquals("{\"shown\":false,\"reason\":\"permission\"}", reply.getJSONObject("data").toString());
        grant();
        HourNotifier.refresh(app);
        assertEquals("Mars", shown().extras.getString(NotificationCompat.EXTRA_TITLE));
    }

    @Test
    public void theBoundaryAlarmRedrawsTheNextWindowThenCancelsPastTheLast() throws Exception {
        grant();
        // Retaken just before scheduling so that the one-second windows are measured from this
        // point, not from setup.
        now = System.currentTimeMillis();
        schedule(window(now - 60_000, now + 1000, "Jupiter", ""),
                window(now + 1000, now + 2000, "Saturn", ""));
        ScheduledAlarm first = alarms().peekNextScheduledAlarm();
        assertEquals(now + 1000, first.getTriggerAtMs());

        // Waits until 50 ms past the boundary on the real clock before firing; Math.max avoids a
        // negative sleep if that moment has already passed.
        Thread.sleep(Math.max(0, now + 1050 - System.currentTimeMillis()));
        alarms().fireAlarm(first);
        // Runs the broadcast's queued work before the notification is read.
        page.settle();
        assertEquals("Saturn", shown().extras.getString(NotificationCompat.EXTRA_TITLE));
        ScheduledAlarm second = alarms().peekNextScheduledAlarm();
        assertEquals(now + 2000, second.getTriggerAtMs());

        Thread.sleep(Math.max(0, now + 2050 - System.currentTimeMillis()));
        alarms().fireAlarm(second);
        page.settle();
        // Past the last window's end, nothing covers now and no later start exists, so the
        // notification is gone.
        assertNull(shown());
    }

    @Test
    public void cancelDropsTheNotificationTheAlarmAndTheTable() throws Exception {
        grant();
        // Two windows, so that an alarm is armed before cancel.
        schedule(window(now - 60_000, now + 60_000, "Sun", ""), window(now + 60_000, now + 120_000, "Moon", ""));
        assertTrue(page.call("HourNotification", "cancel", "{}").getBoolean("success"));
        assertNull(shown());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // A stray boundary broadcast after cancel must draw nothing, which shows that the table
        // was dropped as well as the notification.
        app.sendBroadcast(new Intent(app, HourAlarmReceiver.class));
        page.settle();
        assertNull(shown());
    }

    @Test
    public void aTapOpensTheAppWhichReportsItOnce() throws Exception {
        grant();
        schedule(window(now - 60_000, now + 60_000, "Sun", ""));
        PendingIntent tap = shown().contentIntent;
        Intent opens = shadowOf(tap).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // The running app: the page listens, and the tap arrives as a new intent.
        page.send("HourNotification", "addListener", "{\"eventName\":\"tap\"}");
        // A listener call keeps its callback id open; its result stays null until an event is
        // emitted for it.
        String listener = page.lastId;
        assertNull(page.result(listener));
        // Delivering the tap intent to the running activity emits the tap event and also leaves a
        // tap for consumeTap to report.
        page.app.newIntent(new Intent(opens));
        page.settle();
        assertTrue(page.result(listener).getBoolean("success"));
        assertConsumedOnce(page);

        // A cold start from the tap.
        page.app.pause().stop().destroy();
        assertConsumedOnce(Page.start(new Intent(opens)));
    }

    /**
     * consumeTap answers true once per tap and false after that, in both the warm start and the
     * cold start.
     */
    private static void assertConsumedOnce(Page page) throws Exception {
        assertTrue(page.call("HourNotification", "consumeTap", "{}").getJSONObject("data").getBoolean("tapped"));
        assertFalse(page.call("HourNotification", "consumeTap", "{}").getJSONObject("data").getBoolean("tapped"));
    }

    @Test
    public void nextWakeIsTheActiveEndOrAnEarlierStartElseNone() {
        // Read with the second argument as the active window's end and the third as now: at 1500
        // with end 2000 the wake is 2000; at 3200 no start lies ahead, so the end 3600 is used; at
        // 3700, past the end, the answer is NO_ALARM.
        long[] starts = {1000, 2000, 3000};
        assertEquals(2000, HourNotifier.nextWakeAt(starts, 2000, 1500));
        assertEquals(3600, HourNotifier.nextWakeAt(starts, 3600, 3200));
        assertEquals(HourNotifier.NO_ALARM, HourNotifier.nextWakeAt(starts, 3600, 3700));
    }

    @Test
    public void theTrayTintIsLegibleAtNightAndAsGivenByDay() {
        grant();
        // By day a valid colour is used as given with full alpha (0xFF202040), and an unparsable
        // one falls back to Color.GRAY.
        schedule(window(now - 60_000, now + 60_000, "Sun", ",\"color\":\"#202040\""));
        assertEquals(0xFF202040, shown().color);
        schedule(window(now - 60_000, now + 60_000, "Sun", ",\"color\":\"not a colour\""));
        assertEquals(Color.GRAY, shown().color);

        // In night mode the same dark tint must reach at least a 4.5 contrast ratio against
        // 0xFF1C1B1F, so it is not used as given.
        RuntimeEnvironment.setQualifiers("+night");
        schedule(window(now - 60_000, now + 60_000, "Sun", ",\"color\":\"#202040\""));
        assertTrue(ColorUtils.calculateContrast(shown().color, 0xFF1C1B1F) >= 4.5);
    }

    @Test
    public void aCorruptTableIsDropped() {
        grant();
        // Writes unparsable JSON straight into the notifier's preferences under table; refresh()
        // must remove the key and show nothing instead of failing.
        app.getSharedPreferences("pelbevia.hours", Context.MODE_PRIVATE).edit().putString("table", "[{").commit();
        HourNotifier.refresh(app);
        assertFalse(app.getSharedPreferences("pelbevia.hours", Context.MODE_PRIVATE).contains("table"));
        assertNull(shown());
    }

    @Test
    public void anUnknownTrendShowsTheFlatArrow() {
        grant();
        // An unrecognised trendArrow value falls back to the flat arrow drawable.
        schedule(window(now - 60_000, now + 60_000, "Sun", ",\"goodLine\":\"Ask\",\"trendArrow\":\"sideways\""));
        ImageView arrow = inflate(shown().contentView).findViewById(R.id.notif_trend);
        assertEquals(R.drawable.ic_trend_flat, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }
}
