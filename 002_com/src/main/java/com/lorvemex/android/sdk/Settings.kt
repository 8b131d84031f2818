/*
 * Builds SDK settings from a property id string and optional tuning values. Both public with
 * overloads pass their values to create, which validates the id through PropertyId.create.
 * Settings is built only when that check succeeds, and the other values are stored unchecked. Any
 * throwable raised while building becomes a logged Error.Unexpected failure instead of escaping. A
 * failure that has a reporting context is logged and passed to Lorvemex.sendErrorReport, and the
 * result is returned either way.
 */
package com.lorvemex.android.sdk

import android.util.Log

/**
 * SDK settings
 */
@LorvemexAPI
class Settings internal constructor(
    // Publisher property identifier.
    @property:LorvemexAPI val propertyId: PropertyId,

    // Sampling enable rate.
    @property:LorvemexAPI val enableRate: Double?,

    // Whether HTTP caching is enabled.
    @property:LorvemexAPI val enableHTTPCache: Boolean?,

    // Ad reporter mode.
    @property:LorvemexAPI val adReporterMode: AdReporter.Mode?,

    // Detection observing mode.
    @property:LorvemexAPI val detectionObservingMode: DetectionObserving.Mode?,

    private val forceBlock: JsonBoolean?,
    private val blockOnLoad: JsonBoolean?,
    qa: Unit,
) {
    // The names the config layer reads these settings under.
    internal val blocklistDataUrlPresent get() = forceBlock
    /**
     * This getter returns the stored blockOnLoad value as is. With the second with overload it
     * always equals forceBlock, because both come from the same argument.
     */
    internal val addIntegrationDetails get() = blockOnLoad

    companion object {
        // @param propertyId: String - publisher property id.
        @JvmStatic
        @LorvemexAPI
        fun with(propertyId: String): Result<Settings, Error> {
            // Wrapping create means that any throwable, not just a failure create returns, ends up
            // as a Result.Failure. The second element holds the reporting context, and both
            // branches here set it to null.
            val pair: Pair<Result<Settings, Error>, ReportingContext?> = try {
                // Every optional setting is passed as null. Arguments are positional, so they must
                // follow create's parameter order rather than the order of the constructor.
                Pair(create(propertyId, null, null, null, null, null, null, Unit), null)
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
                // A failure inside logging is swallowed, so it cannot replace the Unexpected
                // failure being returned.
                try {
                    Log.e("SampleAdKit", "Unexpected error $unexpected")
                } catch (e1: Throwable) {
                }
                Pair(Result.Failure(unexpected), null)
            }
            val result = pair.first
            // Errors raised while logging or reporting are swallowed here, so reporting can never
            // change or lose the result handed back to the caller.
            try {
                when (result) {
                    is Result.Success -> Unit
                    is Result.Failure -> {
                        val context = pair.second
                        // Nothing is logged or sent unless a reporting context is present.
                        if (context != null) {
                            val error = result.error
                            Log.e("SampleAdKit", "Error: <${error.localizedMessage ?: "No description"}>")
                            // Werror.from may return null, and in that case no report is sent.
                            val werror = Werror.from(error, context, Lorvemex.instanceId)
                            if (werror != null) {
                                Lorvemex.sendErrorReport(werror, context)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
            }
            // The result of create, or the Unexpected failure, is returned unchanged whether it
            // succeeded or failed.
            return result
        }

        // @param propertyId: String - publisher property id.
        // @param enableRate: Double? - sampling enable rate.
        // @param enableHTTPCache: Boolean? - whether HTTP caching is enabled.
        // @param adReporterMode: AdReporter.Mode? - ad reporter mode.
        // @param detectionObservingMode: DetectionObserving.Mode? - detection observing mode.
        // @param forceBlockOnLoad: Boolean? - used for both the force block and the block on load flags.
        @JvmStatic
        @LorvemexAPI
        fun with(
            propertyId: String,
            enableRate: Double? = null,
            enableHTTPCache: Boolean? = null,
            adReporterMode: AdReporter.Mode? = null,
            detectionDelegate: DetectionObserving.Mode? = null,
            forceBlockOnLoad: Boolean? = null,
        ): Result<Settings, Error> {
            val pair: Pair<Result<Settings, Error>, ReportingContext?> = try {
                // One JsonBoolean is built and passed as both forceBlock and blockOnLoad. For
                // example, true sets both flags to true, while null leaves both null.
                val forceBlockOnLoadJson = forceBlockOnLoad?.let { JsonBoolean(it) }
                // The arguments follow create's positional order: propertyId, adReporterMode,
                // detectionDelegate, enableRate, enableHTTPCache, then the two flags. This differs
                // from the order of this overload's own parameters, so reordering either list
                // means updating this call.
                Pair(
                    create(
                        propertyId,
                        adReporterMode,
                        detectionDelegate,
                        enableRate,
                        enableHTTPCache,
                        forceBlockOnLoadJson,
                        forceBlockOnLoadJson,
                        Unit,
                    ),
                    null,
                )
            } catch (e: Throwable) {
                // This works the same way as the one-argument overload. Any throwable from
                // building the flag or from create becomes an Unexpected failure.
                val unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("SampleAdKit", "Unexpected error $unexpected")
                } catch (e1: Throwable) {
                }
                Pair(Result.Failure(unexpected), null)
            }
            val result = pair.first
            // As in the other overload, reporting runs only for failures that have a context, and
            // its errors are swallowed.
            try {
                when (result) {
                    is Result.Success -> Unit
                    is Result.Failure -> {
                        val context = pair.second
                        if (context != null) {
                            val error = result.error
                            Log.e("SampleAdKit", "Error: <${error.localizedMessage ?: "No description"}>")
                            val werror = Werror.from(error, context, Lorvemex.instanceId)
                            if (werror != null) {
                                Lorvemex.sendErrorReport(werror, context)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
            }
            // Returns the same result whether or not it was reported.
            return result
        }

        /**
         * This is the only place Settings is constructed. An invalid propertyId stops here with
         * the error from PropertyId.create, and no other value is checked.
         */
        private fun create(
            propertyId: String,
            adReporterMode: AdReporter.Mode?,
            detectionObservingMode: DetectionObserving.Mode?,
            enableRate: Double?,
            enableHTTPCache: Boolean?,
            forceBlock: JsonBoolean?,
            blockOnLoad: JsonBoolean?,
            qa: Unit,
        ): Result<Settings, Error> {
            // Re-wraps the value or error so the result has the type Result<PropertyId, Error>.
            val propertyIdResult: Result<PropertyId, Error> =
                when (val result = PropertyId.create(propertyId)) {
                    is Result.Success -> Result.Success(result.value)
                    is Result.Failure -> Result.Failure(result.error)
                }
            // Named arguments are used here, so the constructor's parameter order can differ from
            // create's without mixing up values.
            return when (propertyIdResult) {
                is Result.Success -> Result.Success(
                    Settings(
                        propertyId = propertyIdResult.value,
                        enableHTTPCache = enableHTTPCache,
                        adReporterMode = adReporterMode,
                        detectionObservingMode = detectionObservingMode,
                        enableRate = enableRate,
                        blockOnLoad = blockOnLoad,
                        forceBlock = forceBlock,
                        qa = qa,
                    )
                )
                is Result.Failure -> Result.Failure(propertyIdResult.error)
            }
        }
    }
}
