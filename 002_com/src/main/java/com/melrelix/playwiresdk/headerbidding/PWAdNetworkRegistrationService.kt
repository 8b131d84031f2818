/*
 * Single entry point that wires ad networks into the SDK. Each mediator and bidder has a register
 * function that only forwards to the matching class's companion register. registerBidderNetwork
 * runs later, per server config: it first asks PlaywireSDK whether a bidder exists for that server
 * type, then hands the context and config to the network-specific configureNetwork.
 */
package com.melrelix.playwiresdk.headerbidding

import android.content.Context
import com.melrelix.playwiresdk.PWAdServerConfig
import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.headerbidding.amazon.PWAmazonAdBidder
import com.melrelix.playwiresdk.mediation.PWAppLovinAdMediator
import com.melrelix.playwiresdk.mediation.PWChartboostAdMediator
import com.melrelix.playwiresdk.mediation.PWFyberAdMediator
import com.melrelix.playwiresdk.mediation.PWInmobiAdMediator
import com.melrelix.playwiresdk.mediation.PWIronSourceAdMediator
import com.melrelix.playwiresdk.mediation.PWMetaAdMediator
import com.melrelix.playwiresdk.mediation.PWMolocoAdMediator
import com.melrelix.playwiresdk.mediation.PWPangleAdMediator
import com.melrelix.playwiresdk.mediation.PWUnityAdMediator
import com.melrelix.playwiresdk.mediation.PWVungleAdMediator

object PWAdNetworkRegistrationService {

    // Mediators
    internal fun registerMeta() = PWMetaAdMediator.register()
    /**
     * Each register call is independent, so callers can register any subset of networks in any
     * order.
     */
    internal fun registerVungle() = PWVungleAdMediator.register()
    internal fun registerMoloco() = PWMolocoAdMediator.register()
    internal fun registerAppLovin() = PWAppLovinAdMediator.register()
    internal fun registerChartboost() = PWChartboostAdMediator.register()
    internal fun registerUnity() = PWUnityAdMediator.register()
    internal fun registerFyber() = PWFyberAdMediator.register()
    internal fun registerPangle() = PWPangleAdMediator.register()
    internal fun registerInmobi() = PWInmobiAdMediator.register()
    internal fun registerIronSource() = PWIronSourceAdMediator.register()

    // Bidders
    internal fun registerAmazon() = PWAmazonAdBidder.register()

    internal fun registerBidderNetwork(context: Context, serverConfig: PWAdServerConfig) {
        // Server types without a bidder known to PlaywireSDK are skipped here, before any network
        // code is touched.
        if (!PlaywireSDK.hasBidderForServerType(serverConfig.serverType)) return

        // Amazon is the only branch. This when is used as a statement, so any other server type
        // that passes the guard matches nothing and returns without configuring a network.
        when (serverConfig.serverType) {
            PWAdServerType.Amazon -> PWAmazonAdBidder.configureNetwork(context, serverConfig)
        }
    }
}
