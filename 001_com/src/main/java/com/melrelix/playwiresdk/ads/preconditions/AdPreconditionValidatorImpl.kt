/*
 * Runs preconditions in list order and stops at the first failure. That failure is reported
 * through the notifier under the validator's event name, and validate returns false. resolve
 * converts the shared params into the parameter type each condition expects.
 */
package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.PWNotifier

/**
 * The notifier defaults to the PWNotifier object and can be replaced through the constructor.
 */
class AdPreconditionValidatorImpl(
    internal val conditions: List<AdPrecondition<*>>,
    private val event: String,
    private val notifier: PWNotifier = PWNotifier
) : AdPreconditionValidator {
    override fun validate(
        params: AdPreconditionValidatorParams?,
        logContext: Map<String, Any?>?
    ): Boolean {
        for (condition in conditions) {
            when (val result = resolve(condition, params)) {
                is AdPreconditionResult.Failure -> {
                    notifier.notifyEvent(event, true, logContext, result.errorData)
                    return false
                }
                is AdPreconditionResult.Satisfied -> {
                }
            }
        }
        // Also returns true when the conditions list is empty.
        return true
    }

    private fun <P> resolve(
        condition: AdPrecondition<P>,
        params: AdPreconditionValidatorParams?
    ): AdPreconditionResult {
        // The cast is unchecked, so the mapping below must supply the type each condition's check
        // expects.
        @Suppress("UNCHECKED_CAST")
        val precondition = condition as AdPrecondition<Any>
        if (params == null) {
            // When params is null, every condition receives Unit.
            return precondition.check(Unit)
        }

        // This `when` statement maps the generic params to the specific params
        // required by each condition.
        val extractedParam: Any? = when (condition) {
            is AdStatusNonePrecondition, is AdStatusPreparedPrecondition -> params.loadStatus
            is AdUnitNamePrecondition -> params.adUnitName
            is AdUnitSizePrecondition, is AdUnitManualRefreshPrecondition, is AdUnitPrecondition -> params.adUnit
            is AdModePrecondition -> AdModePreconditionParams(params.adUnit, params.mode)
            is AdRefreshTimePrecondition -> AdRefreshTimePreconditionParams(
                params.adUnit,
                params.manualRefreshTimestamp
            )

            is AdRefreshCountPrecondition -> AdRefreshCountPreconditionParams(
                params.adUnit,
                params.manualRefreshCount
            )

            else -> {
                // Conditions without a mapping receive Unit rather than null, so they still run
                // instead of failing below.
                Unit
            }
        }

        // A null field fails with the condition's class name. For example, a null adUnitName gives
        // "No data mapping for AdUnitNamePrecondition". AdModePrecondition always receives a
        // non-null wrapper, so its own check reports a missing mode or unit.
        return if (extractedParam != null) {
            precondition.check(extractedParam)
        } else {
            AdPreconditionResult.Failure(errorData = mapOf("error" to "No data mapping for ${condition.javaClass.simpleName}"))
        }
    }
}
