/*
 * Turns the outcome of a config update into the caller's result, pairing the Lorvemex instance or
 * the error with the config the update ran against. A failed update passes its error straight
 * through. A successful one applies the instance under Lorvemex.instanceLock and, for a load-time
 * limited config, builds an init report and sends it as an error report. Anything thrown in those
 * steps becomes Error.Unexpected, and the callback runs once per invoke.
 */
package com.lorvemex.android.sdk

import android.util.Log
import kotlin.concurrent.withLock

/**
 * Internal handler for update results
 */
internal class ConfigAppliedCompletion(
    private val state: ProtectionConfig,
    private val callback: (Result<Pair<Lorvemex, ProtectionConfig>, Pair<Error, ProtectionConfig>>) -> Unit,
    private val environment: Environment,
    private val lorvemex: Lorvemex
) : (Result<Unit, Error>) -> Unit {

    override fun invoke(updateResult: Result<Unit, Error>) {
        val result: Result<Pair<Lorvemex, ProtectionConfig>, Pair<Error, ProtectionConfig>> =
            when (updateResult) {
                is Result.Failure -> Result.Failure(updateResult.error to state)
                is Result.Success -> {
                    try {
                        // applyUpdate runs while holding Lorvemex.instanceLock, so it never
                        // interleaves with other code that takes the same lock.
                        Lorvemex.instanceLock.withLock {
                            Lorvemex.applyUpdate(lorvemex)
                        }
                        if (state.isLoadTimeLimited) {
                            ProtectionConfig.ensureInitialized()
                            val report = Report.ReportFactory.initReport(
                                environment,
                                Lorvemex.inAppEnableRandom,
                                Lorvemex.inAppInitSamplingRandom,
                                Lorvemex.inAppDetectionObservingRandom,
                                Lorvemex.configRandom,
                                state
                            ).value

                            Lorvemex.sendErrorReport(
                                Werror.factory.fromReport(report, state.propertyId, Lorvemex.instanceId),
                                state,
                            )
                        }
                        Result.Success(lorvemex to state)
                    } catch (e: Throwable) {
                        // A throw from building or sending the report also lands here, so the
                        // caller gets a failure even though applyUpdate already ran.
                        val adError = Error.Unexpected.from(e)
                        // Logging is wrapped so that a throw from Log itself cannot stop the
                        // failure from reaching the callback.
                        try {
                            Log.e("LorvemexSDK", "Unexpected error $adError")
                        } catch (ignored: Throwable) {
                        }
                        Result.Failure(adError to state)
                    }
                }
            }
        // This call is outside the try, so a throw from the callback reaches whoever invoked this
        // handler.
        callback(result)
    }
}
