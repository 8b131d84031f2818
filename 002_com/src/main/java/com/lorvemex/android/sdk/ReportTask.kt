/*
 * Runs one report for a web view under a timeout. It first schedules a ReportDelayRunnable on the
 * main handler, then calls Ads.report, sending both its immediate outcome and any later callback
 * result to the same ReportResultHandler. That handler acts only on the first result for a web
 * view still in registeredSlots, so whichever of timeout, failure or success arrives first wins.
 * Successes are passed as Success(false), keeping them apart from the timeout's Success(true).
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView

internal class ReportTask(
    private val lorvemex: Lorvemex,
    private val reportCallback: ReportResultHandler,
    private val issueReport: Ads.IssueReport,
    private val webView: WebView,
    private val script: ReportScript
) : Runnable {
    override fun run() {
        val failure: Result<Boolean, Error>? = try {
            // The delay is 6000 + 1000 = 7000 ms.
            lorvemex.mainHandler.postDelayed(
                ReportDelayRunnable(reportCallback),
                TimeConversion.secondsToMillis(6.0).toLong() + TimeConversion.secondsToMillis(1.0).toLong()
            )
            null
        } catch (error: Throwable) {
            val unexpectedError = Error.Unexpected.fromThrowable(error)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpectedError")
            } catch (ignored: Throwable) {
            }

            Result.Failure(unexpectedError)
        }
        // A scheduling failure reaches the handler first and clears the slot, so results from the
        // report that follows are ignored.
        if (failure != null) {
            reportCallback(failure)
        }

        val result: Result<Boolean, Error>? = try {
            val outcome = Ads.report(
                issueReport,
                webView,
                script,
                { reportResult ->
                    reportCallback.handleResult(
                        when (reportResult) {
                            is Result.Success -> Result.Success(false)
                            is Result.Failure -> Result.Failure(reportResult.error)
                        }
                    )
                })
            when (outcome) {
                is Result.Success -> Result.Success(false)
                is Result.Failure -> Result.Failure(outcome.error)
                // A null outcome forwards nothing here; only the callback given to Ads.report can
                // then deliver a result.
                null -> null
            }
        } catch (error: Throwable) {
            val unexpectedError = Error.Unexpected.fromThrowable(error)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpectedError")
            } catch (ignored: Throwable) {
            }

            Result.Failure(unexpectedError)
        }
        if (result != null) {
            reportCallback(result)
        }
    }
}
