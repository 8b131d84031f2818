/*
 * Loads an HTML string into a WebView with a base URL, as text/html in UTF-8, and reports the
 * outcome once. Success pairs the owning ReportScript with the WebView, and any throwable becomes
 * Error.Unexpected.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView

internal class LoadDataRunnable(
    lorvemex: Lorvemex,
    private val owner: ReportScript,
    private val webView: WebView,
    private val callback: (Result<Pair<ReportScript, WebView>, Error>) -> Unit,
    private val baseUrl: String,
    private val html: String,
) : Runnable {
    override fun run() {
        val webViewPairResult: Result<Pair<ReportScript, WebView>, Error> = try {
            webView.loadDataWithBaseURL(
                baseUrl,
                html,
                "text/html",
                "UTF-8",
                null
            )
            Result.Success(Pair(owner, webView))
        } catch (e: Throwable) {
            val error = Error.Unexpected.fromThrowable(e)
            try {
                // Logging is wrapped so that a failing logger cannot stop the failure from being
                // reported.
                Log.e("LorvemexSDK", "Unexpected error ${error}")
            } catch (ignore: Throwable) {
                // Do nothing
            }
            Result.Failure(error)
        }
        callback(webViewPairResult)
    }
}
