package com.melrelix.playwiresdk.init

import android.content.Context
import com.melrelix.playwiresdk.PWNotifier
import com.melrelix.playwiresdk.headerbidding.PWAdNetworkRegistrationService

class AdNetworkRegistry {

    /**
     * Registers the available ad networks by invoking `PWAdNetworkRegistrationService` functions for each ad network,
     * then reports the sorted registration results through PWNotifier.
     *
     * @param context The context used for registering ad networks.
     */
    fun registerAdNetworks(context: Context) {
        // sortedMapOf orders keys by case-sensitive String order, so "Moloco", listed last, is
        // reported between "Meta" and "Pangle". Every register call runs eagerly, in the listed
        // order, before the map is built. A repeated key would keep only the last call's result.
        val adNetworkRegistrations = sortedMapOf(
            "Amazon" to PWAdNetworkRegistrationService.registerAmazon(context),
            "AppLovin" to PWAdNetworkRegistrationService.registerAppLovin(context),
            "Chartboost" to PWAdNetworkRegistrationService.registerChartboost(context),
            "Fyber" to PWAdNetworkRegistrationService.registerFyber(context),
            "Inmobi" to PWAdNetworkRegistrationService.registerInmobi(context),
            "IronSource" to PWAdNetworkRegistrationService.registerIronSource(context),
            "Meta" to PWAdNetworkRegistrationService.registerMeta(context),
            "Pangle" to PWAdNetworkRegistrationService.registerPangle(context),
            "Unity" to PWAdNetworkRegistrationService.registerUnity(context),
            "Vungle" to PWAdNetworkRegistrationService.registerVungle(context),
            "Moloco" to PWAdNetworkRegistrationService.registerMoloco(context),
        )

        PWNotifier.notifyEvent(
            "adNetworksRegistration",
            false,
            null,
            adNetworkRegistrations,
        )
    }

}
