package com.adisucipto

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import app.webbridge.WebAppInterface
import utility.PreferenceUtils

/** The start: a WebView with JavaScript on, the bridge as "Android", and the saved web address. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the WEB_URL read below, which goes through the defaultInstance set here.
        PreferenceUtils.init(applicationContext)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        setContentView(webView)
        // With no saved WEB_URL nothing is loaded and the WebView stays blank.
        PreferenceUtils.defaultInstance.preferences.getString("WEB_URL", null)?.let { webView.loadUrl(it) }
    }
}
