/*
 * Maps each validation type to an ordered list of preconditions and an error event name, and
 * builds a validator from the two. The configure types require status None and the load types
 * require Prepared. The full-screen lists are the ad-view lists without AdUnitNamePrecondition.
 */
package com.melrelix.playwiresdk.ads.preconditions

class AdPreconditionValidatorFactory {
    enum class ValidationType{
        AD_VIEW_CONFIGURE,
        AD_VIEW_LOAD,
        FULLSCREEN_CONFIGURE,
        FULLSCREEN_LOAD;

        /**
         * The getter makes new condition instances on every access. Order matters because the
         * validator stops at the first failure. For example, a load whose SDK is not ready reports
         * SDKReadyAdPrecondition and never checks the status.
         */
        val conditions: List<AdPrecondition<*>> get() {
            return when (this) {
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
        }

        /**
         * Configure failures are reported as "adInitError" and load failures as "adLoadError".
         */
        val event: String get() {
            return when (this) {
                AD_VIEW_CONFIGURE, FULLSCREEN_CONFIGURE -> "adInitError"
                AD_VIEW_LOAD, FULLSCREEN_LOAD -> "adLoadError"
            }
        }
    }

    companion object {
        /**
         * Returns the concrete implementation, which exposes its conditions internally.
         */
        fun create(type: ValidationType): AdPreconditionValidatorImpl {
            return AdPreconditionValidatorImpl(
                conditions = type.conditions,
                event = type.event
            )
        }
    }
}
