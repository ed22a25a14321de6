package com.pelbevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.pelbevia.host.CalendarProvider;
import com.pelbevia.host.ShadowServiceWorkerController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The web page's part: starts the app as Android does and posts to its bridge. */
final class Page {
    final ActivityController<MainActivity> app;
    final WebView webView;
    private int callbackId = 0;
    String lastId;
    private final List<String> sent = new ArrayList<>();

    private Page(ActivityController<MainActivity> app) {
        this.app = app;
        this.webView = app.get().getBridge().getWebView();
    }

    static Page start() {
        return start(null);
    }

    /** The host's part: the WebView package and the calendar provider (stubs/). */
    static void host() {
        ShadowServiceWorkerController.install();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    /** Starts MainActivity from the given intent (null: as the launcher does). */
    static Page start(Intent intent) {
        host();
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /**
     * Posts a call as the page does and answers the script the bridge sent back for it, or null
     * when nothing has come back for it yet.
     */
    String send(String plugin, String method, String options) {
        lastId = String.valueOf(++callbackId);
        post("{\"callbackId\":\"" + lastId + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return reply(lastId);
    }

    /** The reply to the last call sent, parsed: {success, data} or {success, error}. */
    JSONObject call(String plugin, String method, String options) {
        send(plugin, method, options);
        return result(lastId);
    }

    /** The newest message the bridge sent for this callback id, parsed, or null. */
    JSONObject result(String id) {
        String js = reply(id);
        if (js == null) return null;
        try {
            return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    /** Sends requestPermission, then grants it and delivers the system's answer to the activity. */
    JSONObject requestAndGrant(String plugin, String permission) {
        send(plugin, "requestPermission", "{}");
        String id = lastId;
        if (result(id) != null) throw new AssertionError("answered before the system was asked");
        MainActivity activity = app.get();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(code, new String[] {permission},
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        return result(id);
    }

    private String reply(String id) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).contains("\"callbackId\":\"" + id + "\"")) return sent.get(i);
        }
        return null;
    }

    void post(String message) {
        MessageHandler bridge =
                (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(message);
        settle();
    }

    /**
     * Runs what the plugin thread and the main thread have queued until both are idle, keeping
     * each script the main thread sent to the page.
     */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            while (!main.isIdle()) {
                main.runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                // Each script sent is a new string: the same one seen again was sent once.
                if (js != null && (sent.isEmpty() || js != sent.get(sent.size() - 1))) sent.add(js);
            }
        }
    }
}
