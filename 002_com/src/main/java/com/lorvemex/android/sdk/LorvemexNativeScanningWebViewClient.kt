/*
 * This client responds to a WebView's renderer process dying by asking the SDK instance to cancel
 * that view's one-off scan. Each step is wrapped so that no throwable escapes the callback. If
 * cancelling fails, the failure is logged, converted into a Werror using the base config read
 * under stateLock, and sent when a Werror results. The method ends by returning true whether or
 * not any step failed.
 */
package com.lorvemex.android.sdk

import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

import java.lang.ref.WeakReference
import kotlin.concurrent.withLock

/**
 * Holds the Lorvemex instance weakly so this client never keeps it alive; if it has been
 * collected, the renderer loss is only acknowledged.
 */
internal class LorvemexNativeScanningWebViewClient(
    val lorvemexRef: WeakReference<Lorvemex>
) : WebViewClient() {

    @LorvemexAPIRuntime
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Even the weak-reference read is guarded: a throwable here is logged as Error.Unexpected,
        // and the method then proceeds as if the instance had been collected.
        val lorvemex: Lorvemex? = try {
            lorvemexRef.get()
        } catch (e: Throwable) {
            val unexpectedError = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpectedError")
            } catch (ignored: Throwable) {
            }
            null
        }
        if (lorvemex != null) {
            val unexpectedError: Error.Unexpected? = try {
                // didCrash and rendererPriorityAtExit exist only from API 26 (O), so older devices
                // pass null for both values.
                lorvemex.cancelOneOffScan(
                    view,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail.didCrash() else null,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail.rendererPriorityAtExit() else null,
                )
                null
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                unexpected
            }
            if (unexpectedError != null) {
                // Failures while reporting the error are ignored
                try {
                    // Settings are read once and used both to build the report and to send it.
                    val settings = lorvemex.stateLock.withLock { lorvemex.config.baseConfig }
                    Log.e("LorvemexSDK", "Error: <${unexpectedError.localizedMessage ?: "No description"}>")
                    val werror = Werror.fromError(unexpectedError, settings, Lorvemex.instanceId)
                    // fromError can yield null, in which case no report is sent.
                    if (werror != null) {
                        Lorvemex.sendErrorReport(werror, settings)
                    }
                } catch (ignored: Throwable) {
                }
            }
        }
        // Returning true tells WebView the app handled the loss, so the app process keeps running;
        // the dead WebView itself cannot be reused.
        return true
    }

}
