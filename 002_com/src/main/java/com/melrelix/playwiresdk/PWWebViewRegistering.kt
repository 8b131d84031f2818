/*
 * Contract for any object that accepts a WebView to register.
 */
package com.melrelix.playwiresdk

import android.webkit.WebView

interface PWWebViewRegistering {
    fun registerWebView(webView: WebView)
}
