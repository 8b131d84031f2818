/*
 * Turns the result of a timed update into an error report. A failure is wrapped as
 * Error.TimedUpdate, and any throwable raised while mapping the result becomes Error.Unexpected.
 * Either error is logged and sent with the base configuration, which is read under the instance's
 * stateLock; every throwable during reporting is swallowed.
 */
package com.lorvemex.android.sdk

import android.util.Log
import kotlin.concurrent.withLock

class UpdateResultHandler(@JvmField val lorvemex: Lorvemex): Function1<Result<Unit, Error>, Unit> {

    override fun invoke(result: Result<Unit, Error>) {
        var error: Error?
        try {
            error = when (result) {
                is Result.Success -> {
                    null
                }

                is Result.Failure -> {
                    Error.TimedUpdate.causedBy(result.error)
                }
            }
        } catch (throwable: Throwable) {
            error = Error.Unexpected.fromThrowable(throwable)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (ignored: Throwable) {
            }
        }

        if (error != null) {
            try {
                // Only the read of baseConfig is held under stateLock; logging and sending happen
                // after the lock is released.
                val configuration = lorvemex.stateLock.withLock {
                    lorvemex.config.baseConfig
                }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                val werror = Werror.fromError(error, configuration, Lorvemex.instanceId)
                // Werror.fromError can return null, and then nothing is sent.
                if (werror != null) {
                    Lorvemex.sendErrorReport(werror, configuration)
                }
            } catch (ignored: Throwable) {
            }
        }
    }

}
