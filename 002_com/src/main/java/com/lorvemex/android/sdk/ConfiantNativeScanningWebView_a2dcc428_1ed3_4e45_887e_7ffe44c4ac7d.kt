/*
 * A WebView subclass that adds no behavior of its own; its companion exposes the class's canonical
 * name as className.
 */
package com.lorvemex.android.sdk

import android.content.Context
import android.webkit.WebView

@LorvemexAPIRuntime
internal class ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(
    context: Context
) : WebView(context) {
    companion object {
        val className = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d::class.java.canonicalName
    }
}
