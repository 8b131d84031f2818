/*
 * Waits for the WebView's first attach to a window, then runs the SDK's slot check on it and
 * reports any failure. It removes itself on that first attach, so it runs only once, and detach
 * events are ignored.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.view.View
import android.webkit.WebView
import java.lang.ref.WeakReference
import kotlin.concurrent.withLock

internal class WebViewAttachListener(
    private val webView: WebView,
    private val lorvemex: Lorvemex,
    private val lorvemexRef: WeakReference<Lorvemex>,
    private val webViewRef: WeakReference<WebView>
) : View.OnAttachStateChangeListener {
    override fun onViewDetachedFromWindow(v: View) {
    }

    override fun onViewAttachedToWindow(v: View) {
        webView.removeOnAttachStateChangeListener(this)
        val error = try {
            // Both are held weakly; if either has been collected, no check runs and no error is
            // reported.
            lorvemexRef.get()?.let { lorvemex -> webViewRef.get()?.let { webView -> lorvemex.checkSlotMatching(webView, true, null) } }
            null
        } catch (e: Throwable) {
            val unexpected = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignore: Throwable) {
            }
            unexpected
        }
        if (error != null) {
            try {
                val settings = lorvemex.stateLock.withLock {
                    lorvemex.config.baseConfig
                }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                // fromError may yield null, in which case no report is sent; any failure while
                // reporting is swallowed.
                Werror.factory.fromError(error, settings, Lorvemex.instanceId)?.let { werror ->
                    Lorvemex.sendErrorReport(werror, settings)
                }
            } catch (ignore: Throwable) {
            }
        }
    }
}
