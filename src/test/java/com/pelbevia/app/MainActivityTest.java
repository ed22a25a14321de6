/*
 * Tests that MainActivity, started by Page as the launcher would, registers the three plugins on
 * its Capacitor bridge, loads the local page, answers a posted call with a fromNative script,
 * keeps the bridge's own WebViewClient, and reports a backup data change when paused.
 */
package com.pelbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBackupManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithThePluginsAndAnswersThePage() {
        Page page = Page.start();
        for (String plugin : new String[] {"HourNotification", "DeviceCalendar", "PlayBilling"}) {
            assertNotNull(plugin, page.app.get().getBridge().getPlugin(plugin));
        }
        assertEquals("https://localhost", shadowOf(page.webView).getLastLoadedUrl());
        // callbackId is 1 because this is the Page's first send, and granted is false because no
        // permission was given.
        assertEquals("window.Capacitor.fromNative({\"save\":false,\"callbackId\":\"1\","
                + "\"pluginId\":\"HourNotification\",\"methodName\":\"checkPermission\","
                + "\"success\":true,\"data\":{\"granted\":false}})",
                page.send("HourNotification", "checkPermission", "{}"));
    }

    @Test
    public void theWebViewKeepsTheBridgesClientWhileTheSitePasswordIsBlank() {
        Page page = Page.start();
        assertEquals(BridgeWebViewClient.class, shadowOf(page.webView).getWebViewClient().getClass());
    }

    @Test
    public void pausingTellsBackupManagerThatDataChanged() {
        Page page = Page.start();
        page.app.pause();
        // The changed flag is read through the shadow of a new BackupManager after the pause.
        assertTrue(((ShadowBackupManager) shadowOf(new BackupManager(page.app.get()))).isDataChanged());
    }
}
