/*
 * Mock network whose load does no work and always reports success. asInterstitial and asBanner
 * build a new mock ad around the given loader on each call, passing this network along.
 */
package com.melrelix.playwiresdk.networks.mock

import android.content.Context
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PMInterstitialAd
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import com.melrelix.playwiresdk.config.PMConfig
import com.melrelix.playwiresdk.config.PMConfigUnit
import com.melrelix.playwiresdk.config.PMConfigUnitNetwork
import com.melrelix.playwiresdk.loader.PMAdLoader
import com.melrelix.playwiresdk.loader.PMAdLoaderConfiguration
import com.melrelix.playwiresdk.networks.PMNetwork

internal class PMMockNetwork : PMNetwork {

    override fun load(
        context: Context,
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork,
        loaderConfiguration: PMAdLoaderConfiguration?,
        onComplete: () -> Unit
    ) {
        // Every argument is ignored, and the callback runs on the calling thread before load
        // returns.
        onComplete()
    }

    override val isSuccess: Boolean
        get() = true

    /**
     * Never returns null, despite the nullable return type.
     */
    override fun asInterstitial(loader: PMAdLoader): PMInterstitialAd? = PMMockInterstitial(loader, this)

    override fun asBanner(loader: PMAdLoader): PMBannerAd? = PMMockBanner(loader, this)
}
