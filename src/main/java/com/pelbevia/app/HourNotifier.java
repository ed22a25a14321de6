package com.pelbevia.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The posting/alarm logic behind the ongoing planetary-hour notification.
 * Shared by the bridge plugin (HourNotification) and the boundary receiver, so
 * both paths draw the notification identically.
 *
 * The notification is ongoing, low priority, and public on the lock screen.
 */
final class HourNotifier {

    private HourNotifier() {}

    static final String CHANNEL_ID = "sky-now";
    /**
     * NOTIFICATION_ID is shared by notify and every cancel, so each redraw replaces the single
     * ongoing notification.
     */
    static final int NOTIFICATION_ID = 1;
    private static final String PREFS = "pelbevia.hours";
    private static final String KEY_HOURS = "table";
    /**
     * ALARM_REQUEST must match between armNext and cancelAll, or cancelAll would not find the
     * armed alarm.
     */
    private static final int ALARM_REQUEST = 7301;

    // Dark tray background a tint is checked against in night mode, and the
    // minimum contrast ratio it must reach.
    private static final int TRAY_DARK = 0xFF1C1B1F;
    private static final double MIN_CONTRAST = 4.5;

    // ─── Cache -> notification ────────────────────────────────────────────────

    static void save(Context ctx, String hoursJson) {
        prefs(ctx).edit().putString(KEY_HOURS, hoursJson).apply();
    }

    static void clear(Context ctx) {
        prefs(ctx).edit().remove(KEY_HOURS).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray load(Context ctx) {
        String json = prefs(ctx).getString(KEY_HOURS, null);
        if (json == null) return null;
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            // Dropping unparsable JSON makes later refreshes return early instead of parsing it
            // again.
            clear(ctx); // corrupted cache
            return null;
        }
    }

    /**
     * Draw the hour covering `now`, then arm a wake for the end of the current
     * window (or an earlier next window start). When `now` falls in no window,
     * cancels the notification and arms the next window start, if any. Called by
     * the JS bridge on schedule and by the boundary alarm.
     */
    static void refresh(Context ctx) {
        JSONArray hours = load(ctx);
        if (hours == null) return; // no table: nothing to show or arm

        long now = System.currentTimeMillis();
        JSONObject active = null;
        // Windows are half-open [start, end); the first match wins if they overlap. Entries
        // missing start or end read as 0 and never match a current time.
        for (int i = 0; i < hours.length(); i++) {
            JSONObject w = hours.optJSONObject(i);
            if (w != null && now >= w.optLong("start") && now < w.optLong("end")) {
                active = w;
                break;
            }
        }
        // No covering window: the notification is cancelled, the table stays, and the next window
        // start, if any, is armed.
        if (active == null) {
            NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID);
            armNext(ctx, hours, now, NO_ALARM);
            return;
        }
        show(ctx, active);
        // Drawn first, then armed; at the window's end the next refresh picks the following window
        // or cancels.
        armNext(ctx, hours, now, active.optLong("end"));
    }

    static final long NO_ALARM = Long.MIN_VALUE;

    /**
     * The next epoch-ms a wake should fire, or NO_ALARM when nothing is left:
     * the active window's end if it is still ahead and before every future
     * window start, otherwise the nearest future window start.
     *
     * Example: starts {1000, 2000, 3000}, now 1500, activeEnd 2000 gives 2000. With now 3200 and
     * activeEnd 3600 no start is ahead, so 3600; at now 3700 it is NO_ALARM, which as
     * Long.MIN_VALUE can never be a future time.
     */
    static long nextWakeAt(long[] windowStartsMs, long activeEndMs, long now) {
        long nextStart = Long.MAX_VALUE;
        for (long start : windowStartsMs) {
            if (start > now && start < nextStart) nextStart = start;
        }
        if (activeEndMs > now && activeEndMs < nextStart) return activeEndMs;
        if (nextStart != Long.MAX_VALUE) return nextStart;
        return NO_ALARM;
    }

    private static void show(Context ctx, JSONObject hour) {
        ensureChannel(ctx);

        // Tap opens MainActivity carrying EXTRA_TAP, which it forwards as a
        // consumable tap (see noteNotificationTap).
        Intent tapIntent = new Intent(ctx, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+; FLAG_UPDATE_CURRENT keeps
        // request code 0 carrying this intent's extras.
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tapIntent.putExtra(HourNotification.EXTRA_TAP, "hour");
        PendingIntent tap = PendingIntent.getActivity(
                ctx, 0, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = hour.optString("title", "");
        String body = hour.optString("body", "");
        // expanded falls back to body when absent.
        String expanded = hour.optString("expanded", body);

        // With zone lines, use the custom two-zone views; otherwise plain big text.
        RemoteViews small = null, big = null;
        // The presence of goodLine alone selects the custom views, even if its value is empty.
        if (hour.has("goodLine")) {
            small = zoneViews(ctx, R.layout.notification_hour, hour, null, null);
            big = zoneViews(ctx, R.layout.notification_hour_big, hour, title, expanded);
        }

        // setOnlyAlertOnce keeps each boundary redraw from alerting again.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_pelbevia)
                .setContentTitle(title)
                .setContentText(body)
                .setColor(forTray(ctx, hour.optString("color", "")))
                .setColorized(false)
                .setContentIntent(tap)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        if (small != null) {
            b.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(small)
                    .setCustomBigContentView(big);
        } else {
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(expanded));
        }

        try {
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS revoked between the check and the post.
        }
    }

    /**
     * Build the two-zone custom view. `title` and `expanded` are passed only for
     * the big variant; null skips them.
     */
    private static RemoteViews zoneViews(Context ctx, int layoutRes, JSONObject hour,
                                         String title, String expanded) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), layoutRes);

        String good = hour.optString("goodLine", "");
        String care = hour.optString("careLine", "");
        rv.setTextViewText(R.id.notif_good, good);
        rv.setTextColor(R.id.notif_good, forTray(ctx, hour.optString("goodColor", "")));
        // An empty careLine hides that row rather than showing blank text.
        if (care.isEmpty()) {
            rv.setViewVisibility(R.id.notif_care, View.GONE);
        } else {
            rv.setViewVisibility(R.id.notif_care, View.VISIBLE);
            rv.setTextViewText(R.id.notif_care, care);
            rv.setTextColor(R.id.notif_care, forTray(ctx, hour.optString("careColor", "")));
        }

        // Trend arrow, tinted for the tray.
        rv.setImageViewResource(R.id.notif_trend, trendRes(hour.optString("trendArrow", "flat")));
        // Calls ImageView.setColorFilter(int) by name, so the tint applies to the arrow drawable.
        rv.setInt(R.id.notif_trend, "setColorFilter", forTray(ctx, hour.optString("trendColor", "")));

        if (title != null) {
            rv.setTextViewText(R.id.notif_title, title);
            rv.setTextColor(R.id.notif_title, forTray(ctx, hour.optString("color", "")));
        }
        if (expanded != null) {
            rv.setTextViewText(R.id.notif_expanded, expanded);
        }
        return rv;
    }

    private static int trendRes(String arrow) {
        switch (arrow) {
            case "up1": return R.drawable.ic_trend_up1;
            case "up2": return R.drawable.ic_trend_up2;
            case "down1": return R.drawable.ic_trend_down1;
            case "down2": return R.drawable.ic_trend_down2;
            // Unknown or missing arrow names show the flat icon.
            default: return R.drawable.ic_trend_flat;
        }
    }

    // ─── Boundary alarm ───────────────────────────────────────────────────────

    private static void armNext(Context ctx, JSONArray hours, long now, long activeEnd) {
        long[] starts = new long[hours.length()];
        for (int i = 0; i < hours.length(); i++) {
            JSONObject w = hours.optJSONObject(i);
            // Non-object entries become start 0, which is never ahead of now and so never chosen.
            starts[i] = w == null ? 0 : w.optLong("start");
        }
        long next = nextWakeAt(starts, activeEnd, now);
        if (next == NO_ALARM) return; // nothing left to wake for

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Reusing the same PendingIntent replaces the earlier alarm rather than adding another.
        // The alarm is inexact and may fire late; refresh then chooses by the actual time.
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx, ALARM_REQUEST,
                new Intent(ctx, HourAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Inexact alarm, allowed to fire while the device is idle.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
    }

    static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Rebuilt with the same request code and component so it matches the armed alarm.
            am.cancel(PendingIntent.getBroadcast(
                    ctx, ALARM_REQUEST,
                    new Intent(ctx, HourAlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID);
        clear(ctx); // forget the table
    }

    // ─── Channel ──────────────────────────────────────────────────────────────

    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created once; Android keeps a channel's importance and sound after creation, so edits
        // below don't reach existing installs.
        if (mgr == null || mgr.getNotificationChannel(CHANNEL_ID) != null) return;

        // Low importance, no badge, no vibration, no sound.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "The sky right now",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("An ongoing note showing what the current planetary hour favours.");
        ch.setShowBadge(false);
        ch.enableVibration(false);
        ch.setSound(null, null);
        mgr.createNotificationChannel(ch);
    }

    // ─── Colour: hex colour -> legible tray tint ──────────────────────────────

    private static int forTray(Context ctx, String hex) {
        int c = parseColor(hex);
        int mode = ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        // Only night mode adjusts the colour; in day mode the parsed colour is used as is.
        if (mode != android.content.res.Configuration.UI_MODE_NIGHT_YES) return c;

        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        // Lighten value in 0.02 steps up to 1, then cut saturation no lower than 0.15. From value
        // 0.3 that takes 35 lighten steps, and saturation 1.0 to 0.15 about 43 more, so 100
        // iterations covers both.
        for (int i = 0; i < 100; i++) {
            int candidate = Color.HSVToColor(hsv);
            if (contrast(candidate, TRAY_DARK) >= MIN_CONTRAST) return candidate;
            if (hsv[2] < 1f) hsv[2] = Math.min(1f, hsv[2] + 0.02f); // lighten
            else if (hsv[1] > 0.15f) hsv[1] = Math.max(0.15f, hsv[1] - 0.02f); // desaturate
            else break;
        }
        // If no step reaches MIN_CONTRAST, the last candidate is returned anyway.
        return Color.HSVToColor(hsv);
    }

    private static double contrast(int fg, int bg) {
        double l1 = luminance(fg);
        double l2 = luminance(bg);
        // Ranges from 1 for equal luminance to 21 for white against black: (1 + 0.05) / (0 +
        // 0.05).
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    private static double luminance(int c) {
        double r = srgb(Color.red(c));
        double g = srgb(Color.green(c));
        double b = srgb(Color.blue(c));
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    private static double srgb(int channel) {
        double v = channel / 255.0;
        // Linearises an 8-bit channel: a linear segment at the dark end, a 2.4 power curve above
        // it.
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static int parseColor(String hex) {
        // Null, empty or unparsable colours fall back to gray, which forTray can still lighten.
        if (hex == null || hex.isEmpty()) return Color.GRAY;
        try {
            return Color.parseColor(hex);
        } catch (IllegalArgumentException e) {
            return Color.GRAY;
        }
    }
}
