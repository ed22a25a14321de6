package com.pelbevia.app;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BridgeActivity {
    // Cap on answered auth challenges so a bad credential can't loop forever;
    // once exceeded, the default handling takes over.
    private static final int MAX_AUTH_ANSWERS = 12;
    /**
     * Counts over the activity's lifetime and never resets, so after MAX_AUTH_ANSWERS challenges in
     * total every later one gets the default handling.
     */
    private final AtomicInteger authAnswers = new AtomicInteger(0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the plugins before super.onCreate() loads the bridge.
        registerPlugin(HourNotification.class);
        registerPlugin(DeviceCalendar.class);
        registerPlugin(PlayBilling.class);
        super.onCreate(savedInstanceState);

        // Cold start from a planetary-hour notification tap.
        noteNotificationTap(getIntent());

        // Answer HTTP Basic Auth challenges with the built-in credentials
        // (skipped when they are blank, as in release).
        if (BuildConfig.SITE_PASS.isEmpty()) return;
        // A BridgeWebViewClient subclass, so the bridge's own page handling stays in place.
        getBridge().getWebView().setWebViewClient(
                new BridgeWebViewClient(getBridge()) {
                    @Override
                    public void onReceivedHttpAuthRequest(
                            WebView view, HttpAuthHandler handler, String host, String realm) {
                        if (authAnswers.incrementAndGet() <= MAX_AUTH_ANSWERS) {
                            handler.proceed(BuildConfig.SITE_USER, BuildConfig.SITE_PASS);
                        } else {
                            // Limit reached: fall back to the default handling.
                            super.onReceivedHttpAuthRequest(view, handler, host, realm);
                        }
                    }
                });
    }

    // Tell Android Backup Service the app's data may have changed.
    @Override
    public void onPause() {
        super.onPause();
        // Failures are swallowed so pausing never throws from here.
        try {
            new BackupManager(this).dataChanged();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tap delivered to the running activity arrives here rather than in onCreate.
        noteNotificationTap(intent);
    }

    /**
     * If the intent came from a planetary-hour notification tap (it carries
     * EXTRA_TAP), remove the extra so it can't fire twice and hand the tap to
     * the plugin.
     */
    private static void noteNotificationTap(Intent intent) {
        if (intent != null && intent.hasExtra(HourNotification.EXTRA_TAP)) {
            // Removing the extra first means the same intent seen again, such as through a later
            // getIntent(), doesn't count a second tap.
            intent.removeExtra(HourNotification.EXTRA_TAP);
            HourNotification.rememberTap();
        }
    }
}
