/*
 * Adapts a WebView result callback into one that pairs the WebView with its owning ReportScript.
 * Success becomes (owner, webView), where the WebView may be null, and failure passes its error
 * through unchanged. Any throwable while mapping is logged and turned into Error.Unexpected, and
 * the callback is called once in every case.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView

internal class WebViewPairMapper(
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
            } catch (ignore: Throwable) {
            }
            Result.Failure(error)
        }
        callback(pairResult)
    }
}
