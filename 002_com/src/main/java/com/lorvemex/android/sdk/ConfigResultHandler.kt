/*
 * Handles the result of a config fetch. A successful bundle is applied to the Lorvemex instance. A
 * failure, or any throwable raised while applying, becomes an Error that is logged and, when
 * Werror.fromError yields a report, sent using the current base config. Nothing escapes invoke,
 * and failures while reporting are swallowed.
 */
package com.lorvemex.android.sdk

import android.util.Log
import com.lorvemex.android.sdk.ProtectionConfig as Configuration
import kotlin.concurrent.withLock

internal class ConfigResultHandler(@JvmField val lorvemex: Lorvemex,
                          @JvmField val config: Configuration.ConfigBundle): Function1<Result<Configuration.ConfigBundle, Error>, Unit> {

    override fun invoke(result: Result<Configuration.ConfigBundle, Error>) {
        var error: Error?
        try {
            error = when (result) {
                is Result.Success -> {
                    val config = result.value
                    // The fetched bundle goes first and the bundle this handler was built with
                    // goes second; the local config shadows the property, hence this.config.
                    lorvemex.applyConfig(config, this.config, false, true, UpdateResultHandler(lorvemex))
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
                // Reads baseConfig while holding stateLock, so the report is built from a snapshot
                // of the shared state.
                val configuration = lorvemex.stateLock.withLock {
                    lorvemex.config.baseConfig
                }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                val werror = Werror.fromError(error, configuration, Lorvemex.instanceId)
                if (werror != null) {
                    Lorvemex.sendErrorReport(werror, configuration)
                }
            } catch (ignored: Throwable) {
            }
        }
    }
}
