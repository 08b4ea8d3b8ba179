/*
 * Runs MainActivity through RobolectricHost and prints the bridge's app URL, the URL its WebView
 * last loaded, and the page that the bridge's local server answers for that URL.
 */
package com.calrarix.snaptext;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android does, on Robolectric, and prints what it shows: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RobolectricHost.ShadowServiceWorkerController.class)
public class AppLauncher {

    @Test
    public void start() throws IOException {
        Bridge bridge = RobolectricHost.start().getBridge();
        System.out.println("App URL: " + bridge.getAppUrl());
        System.out.println("WebView loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // The app URL is asked for as a main-frame GET, so this prints the page the WebView would
        // get first.
        System.out.println("Page served:\n" + RobolectricHost.serve(bridge, bridge.getAppUrl()));
    }
}
