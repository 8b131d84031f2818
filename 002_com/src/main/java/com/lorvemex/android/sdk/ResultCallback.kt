/*
 * Handles an SDK result by logging any failure, sending an error report for it, and then
 * delivering the result to an optional completion on the main thread. Reporting happens only when
 * a ProtectionConfig is given. The completion is posted whether or not reporting happened, and any
 * throwable raised along the way is swallowed so the caller never sees it.
 */
package com.lorvemex.android.sdk

import android.util.Log

/**
 * Callback for results with error logging and completion handling
 */
internal class ResultCallback<T>(
    private val completion: Completion<Result<T, Error>>?
) : (Result<T, Error>, ProtectionConfig?) -> Unit {
    override fun invoke(result: Result<T, Error>, config: ProtectionConfig?) {
        try {
            if (result is Result.Failure) {
                config?.let { conf ->
                    result.error.let { e ->
                        Log.e("LorvemexSDK", "Error: <${e.localizedMessage ?: "No description"}>")
                        // fromError may return null, in which case no report is sent but the
                        // completion still runs.
                        Werror.factory.fromError(
                            e,
                            conf,
                            Lorvemex.instanceId
                        )?.let { Lorvemex.sendErrorReport(it, conf) }
                    }
                }
            }
            // Posting through CompletionRunnable means done runs later on the main thread, not
            // within invoke.
            completion?.let { comp ->
                SdkUtils.postToMainThread(CompletionRunnable(comp, result))
            }
        } catch (ignored: Throwable) {}
    }

    private class CompletionRunnable<T>(
        private val completion: Completion<Result<T, Error>>,
        private val result: Result<T, Error>
    ) : Runnable {
        override fun run() { completion.done(result) }
    }
}
