/*
 * Registers a WebView with Google Mobile Ads as the default registrar implementation.
 */
package com.melrelix.playwiresdk

import android.webkit.WebView

import com.google.android.gms.ads.MobileAds

object DefaultWebViewRegistrar : PWWebViewRegistering {
    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }
}
