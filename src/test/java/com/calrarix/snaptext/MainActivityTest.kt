package com.calrarix.snaptext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RobolectricHost.ShadowServiceWorkerController::class])
class MainActivityTest {

    @Test
    fun startShowsTheBundledPageInTheWebView() {
        val activity = RobolectricHost.start()
        val bridge = activity.bridge
        assertEquals("https://localhost", bridge.appUrl)
        assertEquals(bridge.appUrl, shadowOf(bridge.webView).lastLoadedUrl)
        val page = RobolectricHost.serve(bridge, bridge.appUrl)
        // Passing page as the message shows the served HTML when the marker is absent.
        assertTrue(page, page.contains("<p>The app is up.</p>"))

        val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
        assertEquals(R.style.AppTheme_NoActionBarLaunch, info.theme)
        assertEquals("Web App", info.loadLabel(activity.packageManager))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
    }
}
