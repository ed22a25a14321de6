package com.pelbevia.app;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part, starts MainActivity as Android does and prints what it holds.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Page.host();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        Bridge bridge = app.getBridge();
        Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        System.out.println("loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("plugins: " + new TreeMap<>(plugins).keySet());
    }
}
