package com.melrelix.playwiresdk.consent

import android.content.Context
import com.google.android.ump.ConsentDebugSettings

/**
 * Helper class to assist with the configuration of debug settings for UMP integration.
 *
 * @property debugSettings The debug settings encapsulated for use with UMP's consent retrieval process.
 * @property reset Indicates if the consent status should be reset before retrieval, useful for debugging scenarios.
 */
class PWUMPDebug(
    internal val debugSettings: ConsentDebugSettings,
    internal val reset: Boolean
) {
    /**
     * Builder class for [PWUMPDebug] to facilitate the configuration of debug settings.
     *
     * @param context The context used to construct the [ConsentDebugSettings.Builder].
     */
    internal class PWUMPDebugBuilder (context: Context) {
        /**
         * Settings accumulate on this UMP builder and become immutable only when build() runs.
         */
        private val debugSettingsBuilder = ConsentDebugSettings.Builder(context)
        /**
         * Defaults to false; only resettingInfo() sets it, and nothing sets it back.
         */
        private var reset: Boolean = false

        /**
         * Forces the debug settings to simulate an EEA location.
         *
         * @return The [PWUMPDebugBuilder] instance for chaining.
         */
        fun forcingEEALocation(): PWUMPDebugBuilder {
            // This and forcingNotEEALocation() write the same geography setting, so whichever is
            // called last wins.
            debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            return this
        }

        /**
         * Sets the debug geography to its disabled value, so no EEA location is forced.
         *
         * @return The [PWUMPDebugBuilder] instance for chaining.
         */
        fun forcingNotEEALocation(): PWUMPDebugBuilder {
            debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED)
            return this
        }

        /**
         * Instructs the debug settings to reset consent information before retrieval.
         *
         * @return The [PWUMPDebugBuilder] instance for chaining.
         */
        fun resettingInfo(): PWUMPDebugBuilder {
            // Only recorded here; the consent reset itself happens later, in
            // PWUMPManager.requestConsent.
            reset = true
            return this
        }

        /**
         * Builds a [PWUMPDebug] instance based on the settings defined within this builder.
         *
         * @return A [PWUMPDebug] instance configured with the debug settings.
         */
        fun build(): PWUMPDebug = PWUMPDebug(debugSettingsBuilder.build(), reset)
    }
}
