package com.melrelix.playwiresdk.networks

import android.content.Context
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PMInterstitialAd
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import com.melrelix.playwiresdk.config.PMConfig
import com.melrelix.playwiresdk.config.PMConfigUnit
import com.melrelix.playwiresdk.config.PMConfigUnitNetwork
import com.melrelix.playwiresdk.loader.PMAdLoader
import com.melrelix.playwiresdk.loader.PMAdLoaderConfiguration

/**
 * An actual instance of an ad network.  Should provide access to the ads of
 * the network.
 */
internal interface PMNetwork {

    /**
     * Loads the configuration of the ad network
     *
     * @param context Initializing context
     * @param config Definition of the configuration of the application and available units
     * @param configUnit Definition of the present unit
     * @param configUnitNetwork Network of the configuration
     * @param loaderConfiguration Optional configuration of the loader used to load the ad
     * @param onComplete Callback when the configuration is loaded
     */
    fun load(
        context: Context,
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork,
        loaderConfiguration: PMAdLoaderConfiguration?,
        onComplete: () -> Unit)

    /**
     * If the network has been loaded successfully
     */
    val isSuccess: Boolean

    /**
     * Gets the loaded ad as an banner, if any
     */
    fun asBanner(loader: PMAdLoader): PMBannerAd?

    /**
     * Gets the loaded ad as an interstitial, if any
     */
    fun asInterstitial(loader: PMAdLoader): PMInterstitialAd?
}
