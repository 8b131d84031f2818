package com.melrelix.playwiresdk.ads

import com.melrelix.playwiresdk.PWAdUnit
import kotlin.random.Random

/**
 * Represents the supported ad networks in the Playwire SDK.
 * Each network has its own SDK and configuration requirements.
 */
enum class PWAdNetworkType(internal val serverName: String) {
    /** Google Ad Manager */
    GAM("gam"),
    /** AppLovin MAX */
    APP_LOVIN("appLovin");

    companion object {
        /** Picks AppLovin with the ad unit's AppLovin ratio as probability, otherwise GAM */
        internal fun forAdUnit(adUnit: PWAdUnit): PWAdNetworkType {
            val appLovinRatio = adUnit.appLovinRatio
            // appLovinRatio is a probability. With 0.25, about a quarter of calls choose AppLovin.
            // nextDouble is in [0, 1), so 0 or less never picks AppLovin, 1 or more always does,
            // and null always gives GAM. Each call draws again, so one unit can get different
            // networks.
            val shouldUseAppLovin = if (appLovinRatio != null) {
                Random.nextDouble() < appLovinRatio
            } else {
                false
            }

            return if (shouldUseAppLovin) APP_LOVIN else GAM
        }
    }
}
