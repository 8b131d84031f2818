/*
 * Serves as a result callback: a failure is logged and turned into an error report built from the
 * current base config, then the optional completion is posted to the main thread with the
 * unchanged result.
 */
package com.lorvemex.android.sdk

import android.util.Log
import kotlin.concurrent.withLock

class CompletionHandler<T>(
    private val lorvemex: Lorvemex,
    private val completion: Completion<Result<T, Error>>?
) : (Result<T, Error>) -> Unit {
    fun handleResult(result: Result<T, Error>) {
        try {
            when (result) {
                is Result.Success -> Unit
                is Result.Failure -> handleAndReportLorvemexError(result.error)
            }
        } catch (ignored: Throwable) {
            // If handling the failure throws, this returns early and the completion is never
            // posted.
            return
        }
        try {
            completion?.let { SdkUtils.postToMainThread { it.done(result) } }
        } catch (ignored: Throwable) {
        }
    }

    private fun handleAndReportLorvemexError(error: Error) {
        val lock = lorvemex.stateLock
        // The base config is read while holding lorvemex.stateLock.
        val protectionConfig = lock.withLock {
            lorvemex.config.baseConfig
        }

        Log.e(
            "LorvemexSDK",
            "Error: <${error.localizedMessage ?: "No description"}>"
        )
        val werror = Werror.factory.fromError(error, protectionConfig, Lorvemex.instanceId)
        if (werror != null) {
            Lorvemex.sendErrorReport(werror, protectionConfig)
        }
    }

    override fun invoke(result: Result<T, Error>) = handleResult(result)
}
