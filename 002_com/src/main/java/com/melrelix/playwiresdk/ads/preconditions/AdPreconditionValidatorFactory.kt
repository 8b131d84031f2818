/*
 * Maps each validation type to an ordered list of preconditions plus a log event name, and create
 * wraps both in an AdPreconditionValidatorImpl. Because the validator stops at the first failing
 * condition, list order decides which failure gets logged and returned. Each read of conditions
 * builds new condition instances.
 */
package com.melrelix.playwiresdk.ads.preconditions

/**
 * AdPreconditionValidatorFactory: Creates precondition validators for the configure and load steps of ads.
 */
internal class AdPreconditionValidatorFactory {
    /**
     * Ad view and fullscreen types each have a configure and a load step.
     */
    internal enum class ValidationType {
        AD_VIEW_CONFIGURE,
        AD_VIEW_LOAD,
        FULLSCREEN_CONFIGURE,
        FULLSCREEN_LOAD;

        /**
         * getConditions: Fetches the conditions for this validation type.
         */
        val conditions: List<AdPrecondition<*>> get() =
            when (this) {
                // Configure requires AdStatusNonePrecondition, load requires
                // AdStatusPreparedPrecondition; otherwise the ad view lists match.
                AD_VIEW_CONFIGURE -> listOf(
                    GamIdMatchAdPrecondition(),
                    SDKReadyAdPrecondition(),
                    AdStatusNonePrecondition(),
                    AdUnitPrecondition(),
                    AdUnitNamePrecondition(),
                    AdModePrecondition()
                )
                AD_VIEW_LOAD -> listOf(
                    GamIdMatchAdPrecondition(),
                    SDKReadyAdPrecondition(),
                    AdStatusPreparedPrecondition(),
                    AdUnitPrecondition(),
                    AdUnitNamePrecondition(),
                    AdModePrecondition()
                )
                // Fullscreen lists omit AdUnitNamePrecondition, so fullscreen ad unit names go
                // unchecked.
                FULLSCREEN_CONFIGURE -> listOf(
                    GamIdMatchAdPrecondition(),
                    SDKReadyAdPrecondition(),
                    AdStatusNonePrecondition(),
                    AdUnitPrecondition(),
                    AdModePrecondition()
                )
                FULLSCREEN_LOAD -> listOf(
                    GamIdMatchAdPrecondition(),
                    SDKReadyAdPrecondition(),
                    AdStatusPreparedPrecondition(),
                    AdUnitPrecondition(),
                    AdModePrecondition()
                )
            }

        /**
         * getEvent: Fetches the log event for this validation type.
         */
        val event: String get() =
            when (this) {
                // Failures are logged under "adInit" for configure types and "adLoad" for load
                // types.
                AD_VIEW_CONFIGURE, FULLSCREEN_CONFIGURE -> "adInit"
                AD_VIEW_LOAD, FULLSCREEN_LOAD -> "adLoad"
            }
    }
    companion object {
        /**
         * create: Creates an AdPreconditionValidator for the given validation type.
         */
        fun create(type: ValidationType) =
            AdPreconditionValidatorImpl(type.conditions, type.event)
    }
}
