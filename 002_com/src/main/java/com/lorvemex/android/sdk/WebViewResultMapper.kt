/*
 * Turns a WebView result into a result that pairs the WebView with the ReportScript it belongs to,
 * then passes it on. Success becomes (owner, webView), where the WebView may be null, and failure
 * keeps its error as is. A throwable during mapping is logged and reported as Error.Unexpected, so
 * the callback always runs once.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView

internal class WebViewResultMapper(
    lorvemex: Lorvemex,
    private val callback: (Result<Pair<ReportScript, WebView?>, Error>) -> Unit,
    private val owner: ReportScript
) : (Result<WebView?, Error>) -> Unit {
    override fun invoke(p1: Result<WebView?, Error>) {
        mapMatchResult(p1)
    }

    fun mapMatchResult(matchDownResult: Result<WebView?, Error>) {
        val pairResult: Result<Pair<ReportScript, WebView?>, Error> = try {
            when (matchDownResult) {
                is Result.Success -> {
                    Result.Success (Pair(owner, matchDownResult.value))
                }
                is Result.Failure -> {
                    Result.Failure(matchDownResult.error)
                }
            }
        } catch (e: Throwable) {
            val error = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (ignore: Throwable) {}
            Result.Failure(error)
        }
        callback(pairResult)
    }
}
