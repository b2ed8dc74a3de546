/*
 * Checks that MainActivity loads the web address saved by AppConfigManager.saveSettings, with
 * JavaScript enabled and the bridge registered as "Android". webViewOf also gives the other test
 * classes the WebView that onCreate sets as the content view.
 */
package com.adisucipto

import android.view.ViewGroup
import android.webkit.WebView
import app.core.AppConfigManager
import app.webbridge.WebAppInterface
import config.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun loadsSavedWebUrlWithJavaScriptAndBridge() {
        // The first activity runs PreferenceUtils.init before anything is saved. The second
        // activity then reads the saved WEB_URL in its own onCreate.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        AppConfigManager(AppSettings().apply { webUrl = "https://example.org/app" }, null, 1).saveSettings()

        val webView = webViewOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())

        assertEquals("https://example.org/app", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
    }

    companion object {
        /**
         * setContentView makes the WebView the only child of the content frame, so child 0 is the
         * WebView.
         */
        fun webViewOf(activity: MainActivity): WebView =
            activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }
}
