package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ReportResultHandler(
    private val lorvemex: Lorvemex,
    private val callback: (Result<Unit, Error>) -> Unit,
    private val lock: ReentrantLock,
    private val webView: WebView
) : (Result<Boolean, Error>) -> Unit {
    fun handleResult(result: Result<Boolean, Error>) {
        val outcome: Result<Unit, Error>? = try {
            val webView = webView
            // True when the web view was still waiting for its first result.
            val isTimeout = lock.withLock {
                lorvemex.registeredSlots.remove(webView)
            }
            // Success(true) becomes ReportAdTimedOut only if it came first. A failure or
            // Success(false) is forwarded only if it came first.
            when (result) {
                is Result.Success -> when (result.value) {
                    true -> if (isTimeout) Result.Failure(Error.ReportAdTimedOut) else null
                    false -> if (isTimeout) Result.Success(Unit) else null
                }
                is Result.Failure -> if (isTimeout) Result.Failure(result.error) else null
            }
        } catch (error: Throwable) {
            val unexpectedError = Error.Unexpected.fromThrowable(error)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpectedError")
            } catch (ignored: Throwable) {
            }

            Result.Failure(unexpectedError)
        }
        // A null outcome means the result came after another one, so the callback is not invoked.
        if (outcome != null) callback.invoke(outcome)
    }

    override fun invoke(result: Result<Boolean, Error>) = handleResult(result)
}
