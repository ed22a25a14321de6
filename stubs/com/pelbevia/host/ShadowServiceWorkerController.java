package com.pelbevia.host;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the host's WebView provider, which Robolectric lacks: this shadow of
 * android.webkit.ServiceWorkerController answers getInstance() with a controller that keeps the
 * service-worker client Capacitor's bridge hands it, and install() names an installed WebView
 * package for the bridge's version check. Registered in robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final Controller INSTANCE = new Controller();

    /** The WebView package a device with Android System WebView reports. */
    public static void install() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    static final class Controller extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
