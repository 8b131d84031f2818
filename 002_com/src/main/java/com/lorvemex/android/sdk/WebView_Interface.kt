package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.lang.ref.WeakReference
import kotlin.concurrent.withLock

/**
 * # Class WebView.Interface
 * It exposes only the method `postMessage()` to allow dispatching messages from Javascript to
 * native code.
 *
 * It holds only weak references to the SDK instance and the WebView.
 *
 * ## postMessage()
 * `postMessage()` receives text messages from the Javascript, so that they can be interpreted
 * on the native code.
 */
@LorvemexAPIRuntime
class WebView_Interface(instance: Lorvemex, webView: WebView) {
    // region Private classes
    /**
     * Handles a message posted from Javascript and reports any error that results from it.
     */
    private class MessageTask(val lorvemex: Lorvemex, val body: String, val webView: WebView) : Runnable {
        /**
         * Messages are routed by prefix. Only scan messages can return an error; status, log and
         * seed messages always yield null.
         */
        override fun run() {
            val error: Error? = try {
                if (body.startsWith(Protocol.Prefixes.instance.scanPrefix())) {
                    lorvemex.submitWerror(webView, body.drop(Protocol.Prefixes.instance.scanPrefixLength()))
                } else if (body.startsWith(Protocol.Prefixes.instance.statusPrefix())) {
                    lorvemex.onOneOffScanResult(webView, body.drop(Protocol.Prefixes.instance.statusPrefixLength()))

                    null
                } else if (body.startsWith(Protocol.Prefixes.instance.logPrefix())) {
                    lorvemex.reportDetection(webView, body.drop(Protocol.Prefixes.instance.logPrefixLength()))

                    null
                } else {
                    val seedPrefix = Pair(SeedPrefix.text(), SeedPrefix.length())

                    if (body.startsWith(seedPrefix.first)) {
                        // A seed message is accepted without further handling
                        body.drop(seedPrefix.second)

                        null
                    } else {
                        // A body that matches no prefix is reported as an unknown message, with
                        // the body included.
                        Error.PostMessageUnknownMessage.create(body)
                    }
                }
            } catch (error: Throwable) {
                // A throw from any handler is logged and then reported like a returned error.
                val unexpected = Error.Unexpected.create(error)

                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignoreError: Throwable) { }

                unexpected
            }

            // Report an error that occurred while handling the message

            if (error != null) {
                try {
                    // The config is read under the state lock. A Werror is built only when the
                    // config's report tags match the error, so many errors are only logged.
                    val lock = lorvemex.stateLock
                    val context = lock.withLock { lorvemex.config.baseConfig }

                    val desc = error.localizedMessage ?: "No description"
                    Log.e("LorvemexSDK", "Error: <$desc>")

                    Werror.factory.fromError(error, context, Lorvemex.instanceId)
                        ?.let { Lorvemex.sendErrorReport(it, context) }
                } catch (error: Throwable) {
                    // There is nothing that can be done here
                }
            }
        }
    }
    // endregion

    // region Private Fields
    private val lorvemexRef = WeakReference(instance)
    /**
     * Weak references keep the JavaScript bridge from holding the instance or the WebView alive.
     */
    private val webViewRef = WeakReference(webView)
    // endregion

    // region Javascript Interface `postMessage`
    @JavascriptInterface
    @LorvemexAPIRuntime
    fun postMessage(body: String) {
        // JavaScript interface methods run on a background thread. For that reason the handling is
        // posted to the main thread, where the WebView may be used.
        val lorvemexResult = try {
            val lorvemex = lorvemexRef.get()

            if (lorvemex != null) { Result.Success(lorvemex) } else {
                Result.Failure(Error.PostMessageInstanceMissing)
            }
        } catch (error: Throwable) {
            val unexpected = Error.Unexpected.create(error)

            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignoreError: Throwable) { }

            Result.Failure(unexpected)
        }

        // If the instance is gone, the message is dropped silently, because no instance is left to
        // report with.
        if (lorvemexResult is Result.Success<*>) {
            val lorvemex = lorvemexResult.value as Lorvemex

            val error: Error? = try {
                val webView = webViewRef.get()

                // A collected WebView means the message is dropped and the loss is reported.
                if (webView == null) {
                    Error.PostMessageWebViewMissing
                } else {
                    val task = MessageTask(lorvemex, body, webView)

                    SdkUtils.postToMainThread(task)
                    null
                }
            }
            catch (error: Throwable) {
                val unexpected = Error.Unexpected.create(error)

                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignoreError: Throwable) { }

                unexpected
            }

            if (error != null) {
                try {
                    val lock = lorvemex.stateLock
                    val context = lock.withLock { lorvemex.config.baseConfig }

                    val desc = error.localizedMessage ?: "No description"
                    Log.e("LorvemexSDK", "Error: <$desc>")

                    Werror.factory.fromError(error, context, Lorvemex.instanceId)
                        ?.let { Lorvemex.sendErrorReport(it, context) }
                } catch (ignoreError: Throwable) { }
            }
        }
    }
    // endregion
}
