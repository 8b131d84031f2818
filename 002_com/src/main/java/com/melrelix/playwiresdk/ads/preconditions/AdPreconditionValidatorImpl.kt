package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.logger.Logger
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error

/**
 * AdPreconditionValidatorImpl: An implementation of AdPreconditionValidator.
 *
 * Internal and should not be used directly, instead use AdPreconditionValidatorFactory.create() to create an instance.
 */
internal class AdPreconditionValidatorImpl(
    internal val conditions: List<AdPrecondition<*>>,
    private val event: String,
    private val logger: Logger = LoggerImpl.shared
) : AdPreconditionValidator {
    /**
     * validate: Validates the preconditions for this configuration.
     */
    override fun validate(params: AdPreconditionValidatorParams?, logContext: JSONMap?): AdPreconditionResult {
        // Conditions run in list order. Once one fails, the later conditions are never checked.
        for (condition in conditions) {
            // resolve gives each condition its slice of params. Unlisted condition types get Unit.
            // A null field, such as a missing adUnit for AdUnitPrecondition, becomes a Failure
            // before the condition runs. AdModePrecondition always gets a non-null wrapper.
            when (val result = resolve(condition, params)) {
                is AdPreconditionResult.Failure -> {
                    // In Map plus the right side wins, so errorData overwrites logContext entries
                    // that share a key.
                    logger.error(event, data = (logContext?: emptyMap()) + result.errorData)
                    // The caller receives the same errorData that was logged.
                    return result
                }
                AdPreconditionResult.Satisfied -> continue
            }
        }
        // An empty condition list also yields Satisfied.
        return AdPreconditionResult.Satisfied
    }

    /**
     * resolve: Resolves the precondition result.
     *
     * Conditions without a data mapping are checked with Unit.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <P> resolve(condition: AdPrecondition<P>, params: AdPreconditionValidatorParams?): AdPreconditionResult {
        // With null params every condition is checked against Unit. Because the cast is unchecked,
        // a condition typed for other data still receives Unit at runtime.
        if (params == null) {
            // Validate the condition without any data
            return condition.check(Unit as P)
        }

        // getData: Fetches the data for the precondition.
        val data: P? = when (condition) {
            is AdStatusNonePrecondition,
            is AdStatusPreparedPrecondition -> params.loadStatus
            is AdUnitNamePrecondition -> params.adUnitName
            is AdUnitSizePrecondition,
            is AdUnitManualRefreshPrecondition,
            is AdUnitPrecondition -> params.adUnit
            is AdModePrecondition -> AdModePreconditionParams(params.adUnit, params.mode)
            is AdRefreshTimePrecondition -> AdRefreshTimePreconditionParams(params.adUnit, params.manualRefreshTimestamp)
            is AdRefreshCountPrecondition -> AdRefreshCountPreconditionParams(params.adUnit, params.manualRefreshCount)
            else -> Unit
        } as P?

        // Return an internal error if the data could not be mapped
        if (data == null) return AdPreconditionResult.Failure(mapOf("error" to "No data mapping for ${condition::class.simpleName}"))

        // Validate the condition with the data
        return condition.check(data)
    }
}
