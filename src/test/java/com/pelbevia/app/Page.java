package com.pelbevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.pelbevia.host.ShadowServiceWorkerController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The web page's part: starts the app as Android does and posts to its bridge. */
final class Page {
    final ActivityController<MainActivity> app;
    final WebView webView;
    private int callbackId = 0;

    private Page(ActivityController<MainActivity> app) {
        this.app = app;
        this.webView = app.get().getBridge().getWebView();
    }

    static Page start() {
        ShadowServiceWorkerController.install();
        return new Page(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Posts a call as the page does and answers the options' JSON that came back. */
    String call(String plugin, String method, String options) {
        String id = String.valueOf(++callbackId);
        post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        String reply = shadowOf(webView).getLastEvaluatedJavascript();
        return reply == null || !reply.contains("\"callbackId\":\"" + id + "\"") ? null : reply;
    }

    void post(String message) {
        MessageHandler bridge =
                (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(message);
        settle();
    }

    /** Runs what the plugin thread and the main thread have queued until both are idle. */
    static void settle() {
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
