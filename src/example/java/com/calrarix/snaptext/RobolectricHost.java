package com.calrarix.snaptext;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.getcapacitor.Bridge;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part that a device has and Robolectric lacks: a WebView provider package, and a
 * ServiceWorkerController. The start command and the app's test run MainActivity on it.
 */
public final class RobolectricHost {

    private RobolectricHost() {}

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {

        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller. It keeps no client and its settings are null.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Builds MainActivity through create, start and resume, as Android starts the launcher activity. */
    public static MainActivity start() {
        // The WebView package is set before the activity is built, so it is in place when create
        // runs.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    }

    /** The page that the bridge's local server answers a GET of url with, asked as a WebView asks. */
    public static String serve(Bridge bridge, String url) throws IOException {
        Uri parsed = Uri.parse(url);
        // A WebView asks for "/" where the URL has no path
        Uri uri = parsed.getPath().isEmpty() ? parsed.buildUpon().path("/").build() : parsed;
        // This is a main-frame GET with no headers, gesture or redirect, as on a first page load.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The response is used as non-null, and its body is read whole as UTF-8.
        WebResourceResponse response = bridge.getLocalServer().shouldInterceptRequest(request);
        return new String(response.getData().readAllBytes(), UTF_8);
    }
}
