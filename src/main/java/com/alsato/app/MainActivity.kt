/*
 * Shows a bundled HTML page in a WebView and exposes the activity to its JavaScript as "app", so
 * the page can save two phone numbers and send an SOS text through EmergencySosSender.
 */
package com.alsato.app

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The request doesn't block; until SEND_SMS is granted, the tests expect sendSos to return
        // false.
        requestPermissions(arrayOf(Manifest.permission.SEND_SMS), 1)
        with(requireViewById<WebView>(R.id.webView)) {
            settings.javaScriptEnabled = true
            addJavascriptInterface(this@MainActivity, "app")
            loadUrl("file:///android_asset/index.html")
        }
    }

    @JavascriptInterface
    fun save(trustedPhone: String, backupPhone: String) =
        EmergencySosSender.savePhones(this, trustedPhone, backupPhone)

    @JavascriptInterface
    fun sendSos() = EmergencySosSender.trySendSos(this)
}
