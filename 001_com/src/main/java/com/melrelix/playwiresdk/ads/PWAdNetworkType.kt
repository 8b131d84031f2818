/*
 * Names the supported ad networks with their class names and server names, and picks one per ad
 * unit at random.
 */
package com.melrelix.playwiresdk.ads

import com.melrelix.playwiresdk.PWAdUnit
import kotlin.random.Random

enum class PWAdNetworkType(internal val className: String, internal val serverName: String) {
    GAM(className = "com.melrelix.playwiresdk.PWAdNetwork_GAM", serverName = "gam"),
    APP_LOVIN(
        className = "com.melrelix.playwiresdk_noncoppa.PWAdNetwork_AppLovin",
        serverName = "appLovin"
    );

    companion object {
        internal fun forAdUnit(adUnit: PWAdUnit): PWAdNetworkType {
            // Random.nextDouble() is in [0,1), so a ratio of 0.3 picks APP_LOVIN about 30% of the
            // time; a null ratio always gives GAM.
            return if (adUnit.appLovinRatio?.let { Random.nextDouble() < it } == true) APP_LOVIN else GAM
        }
    }
}
