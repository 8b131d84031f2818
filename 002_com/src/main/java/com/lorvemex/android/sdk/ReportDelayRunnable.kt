package com.lorvemex.android.sdk

/**
 * Sends Success(true) once the delay elapses. ReportResultHandler drops it if the web view has
 * already left pendingWebViews.
 */
class ReportDelayRunnable(private val reportCallback: ReportResultHandler) : Runnable {
    // Signals a timeout to the handler once the report delay has passed.
    override fun run() =
        reportCallback(Result.Success(true))
}
