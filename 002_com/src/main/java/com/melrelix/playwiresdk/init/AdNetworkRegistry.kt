/*
 * Registers eleven ad networks with the shared registration service in one call, then writes one
 * info log entry.
 */
package com.melrelix.playwiresdk.init

import com.melrelix.playwiresdk.headerbidding.PWAdNetworkRegistrationService
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.info

/**
 * Registers all supported ad networks with the registration service.
 */
internal class AdNetworkRegistry {

    /**
     * The calls run in a fixed alphabetical order, and no result is checked. If one registration
     * throws, the rest are skipped and so is the log.
     */
    fun registerAdNetworks() {
         PWAdNetworkRegistrationService.registerAmazon()
         PWAdNetworkRegistrationService.registerAppLovin()
         PWAdNetworkRegistrationService.registerChartboost()
         PWAdNetworkRegistrationService.registerFyber()
         PWAdNetworkRegistrationService.registerInmobi()
         PWAdNetworkRegistrationService.registerIronSource()
         PWAdNetworkRegistrationService.registerMeta()
         PWAdNetworkRegistrationService.registerMoloco()
         PWAdNetworkRegistrationService.registerPangle()
         PWAdNetworkRegistrationService.registerUnity()
         PWAdNetworkRegistrationService.registerVungle()
         // This is reached only after every registration call has returned.
         LoggerImpl.shared.info("adNetworksRegistration")
    }
}
