/*
 * Intercepts WebView.loadDataWithBaseURL to pick an SDK instance and let a complete one rewrite
 * the HTML. The result is then loaded through the original method, bracketed by pauseHook and
 * unpauseHook. Control runs in order: find the instance, get the hook id from hookStash, choose
 * the HTML, call the original as Runtime.originalCallPolicy selects, then report any error. The
 * load is skipped entirely when no instance or no hook id is found. Throwables raised in the body
 * are caught and reported as Unexpected.
 */
package com.lorvemex.android.sdk

import android.content.Context
import android.util.Log
import android.webkit.WebView
import kotlin.concurrent.withLock

/**
 * Subclasses inherit this override, so HTML passed to loadDataWithBaseURL goes through the SDK
 * before it loads.
 */
abstract class WebView_Hooks(context: Context) : WebView(context) {
    @LorvemexDoNotOptimize
    @LorvemexAPIRuntime
    override fun loadDataWithBaseURL(
        baseUrl: String?,
        originalHTMLString: String,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?,
    ) {
        val webView = Runtime.unsafeCastToWebView(this)
        try {
            // A fully initialized instance is preferred, an incomplete one is only used to report errors
            val instanceResult = Lorvemex.instanceLock.withLock { Lorvemex.instance }
                ?.let { Result.Success(Pair(it, true)) }
                ?: Lorvemex.instanceLock.withLock { Lorvemex.pendingInstance }
                    ?.let { Result.Success(Pair(it, false)) }
                ?: Result.Failure(Error.HookLMissingInstance)

            // The cast is unchecked. On Failure there is no instance to give a hook id, so nothing
            // loads and the error is reported without an instance.
            val (instance, isComplete) = when (instanceResult) {
                is Result.Success -> instanceResult.value as Pair<Lorvemex, Boolean>
                is Result.Failure -> {
                    Lorvemex.reportErrorWithoutInstance(instanceResult.error as Error)
                    return
                }
            }

            // The original call below needs the hook id to pause and unpause, so a null id means
            // the HTML is not loaded at all and only HookMissingStash is reported.
            val hookId = instance.hookStash()
            val error: Error? = if (hookId == null) {
                Error.HookMissingStash
            } else {
                // An incomplete instance never processes HTML; its Failure makes the original HTML
                // load unchanged and HookUsingIncompleteInstance get reported.
                val htmlResult = if (!isComplete) {
                    Log.e("LorvemexSDK", "passby ildwbu")
                    Result.Failure(Error.HookUsingIncompleteInstance)
                } else {
                    val canonicalName = webView.javaClass.canonicalName
                    // The scanning WebView itself, and classes without a name, keep their HTML
                    val keepOriginal = if (canonicalName != null) {
                        val scanningClassName =
                            ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d.className
                        // Processing runs only when both names are non-null and differ. For
                        // example, a null scanning class name makes every WebView keep its HTML.
                        scanningClassName == null || canonicalName == scanningClassName
                    } else {
                        true
                    }
                    if (keepOriginal) {
                        Result.Success(originalHTMLString)
                    } else {
                        instance.processHtml(webView, originalHTMLString, baseUrl)
                    }
                }

                // A processing failure falls back to the original HTML so the page still loads,
                // and its error is kept to report after the load.
                val (html, htmlError) = when (htmlResult) {
                    is Result.Success -> Pair(htmlResult.value as String, null)
                    is Result.Failure -> Pair(originalHTMLString, htmlResult.error as Error)
                }

                // 1: call the original through Java, 2: call the original natively
                when (val policy = Runtime.originalCallPolicy) {
                    1 -> {
                        Runtime.pauseHook(hookId)
                        try {
                            webView.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl)
                        } finally {
                            Runtime.unpauseHook(hookId)
                        }
                    }
                    2 -> {
                        Runtime.pauseHook(hookId)
                        try {
                            Runtime.nativeInvokeCallOriginalVoidMethod(
                                hookId,
                                webView,
                                arrayOf(baseUrl, html, mimeType, encoding, historyUrl)
                            )
                        } finally {
                            Runtime.unpauseHook(hookId)
                        }
                    }
                    else -> {
                        // An unknown policy is logged with its number and then handled the same
                        // way as policy 1.
                        Log.e("LorvemexSDK", String.format("error call ldwbu op <%1\$d>", policy))
                        Runtime.pauseHook(hookId)
                        try {
                            webView.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl)
                        } finally {
                            Runtime.unpauseHook(hookId)
                        }
                    }
                }
                // Only the processing error is returned; exceptions from the load skip this line
                // and reach the outer catch.
                htmlError
            }

            // A failure while reporting is swallowed, so it cannot reach the outer catch and cause
            // a second report.
            if (error != null) {
                try {
                    instance.reportError(error)
                } catch (ignoreError: Throwable) { }
            }
        } catch (error: Throwable) {
            // Any other Throwable, including one thrown by the original load, is reported as
            // Unexpected without an instance.
            Lorvemex.reportErrorWithoutInstance(Error.Unexpected.create(error))
        }
    }
}
