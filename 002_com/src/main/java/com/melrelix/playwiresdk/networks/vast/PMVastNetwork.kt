/*
 * Plain VAST network that takes its tag URL straight from the unit network's vast block and builds
 * no query. A missing block or url returns null, so the base load completes without requesting an
 * ad. Because asBanner is overridden to return null, this network never yields a banner;
 * interstitials still come from the base class.
 */
package com.melrelix.playwiresdk.networks.vast

import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import com.melrelix.playwiresdk.config.PMConfig
import com.melrelix.playwiresdk.config.PMConfigUnit
import com.melrelix.playwiresdk.config.PMConfigUnitNetwork
import com.melrelix.playwiresdk.loader.PMAdLoader
import com.melrelix.playwiresdk.loader.PMAdLoaderConfiguration

/**
 * Implementation of the VAST network base class.
 */

internal class PMVastNetwork : PMVastNetworkBase() {
    override fun getVastUrl(
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork,
        loaderConfiguration: PMAdLoaderConfiguration?
    ): String? {
        return configUnitNetwork.vast?.url
    }

    override fun asBanner(loader: PMAdLoader): PMBannerAd? {
        return null
    }
}
