/*
 * Bundles UMP debug settings with a flag that asks for stored consent to be reset, built through a
 * fluent builder whose setters each return the same builder. PWUMPManager reads both values before
 * it requests a consent update.
 */
package com.melrelix.playwiresdk.consent

import android.content.Context
import com.google.android.ump.ConsentDebugSettings

class PWUMPDebug(internal val debugSettings: ConsentDebugSettings, internal val reset: Boolean) {
    class PWUMPDebugBuilder(context: Context) {
        private val debugSettingsBuilder: ConsentDebugSettings.Builder
        /**
         * Stays false unless resettingInfo is called before build.
         */
        private var reset = false

        init {
            this.debugSettingsBuilder = ConsentDebugSettings.Builder(context)
        }

        fun forcingEEALocation(): PWUMPDebugBuilder {
            debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            return this
        }

        /**
         * Calling both geography setters keeps whichever ran last, since each one overwrites the
         * geography.
         */
        fun forcingNotEEALocation(): PWUMPDebugBuilder {
            debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA)
            return this
        }

        fun addTestDeviceHashedId(deviceId: String): PWUMPDebugBuilder {
            debugSettingsBuilder.addTestDeviceHashedId(deviceId)
            return this
        }

        fun resettingInfo(): PWUMPDebugBuilder {
            reset = true
            return this
        }

        fun build(): PWUMPDebug {
            return PWUMPDebug(debugSettingsBuilder.build(), reset)
        }
    }
}
