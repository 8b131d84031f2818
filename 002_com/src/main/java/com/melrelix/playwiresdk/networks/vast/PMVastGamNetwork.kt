/*
 * Builds the Google Ad Manager VAST tag URL by turning every VastGamParam entry into a name=value
 * pair and appending them to the shared baseUrl constant.
 */
package com.melrelix.playwiresdk.networks.vast

import com.melrelix.playwiresdk.config.PMConfig
import com.melrelix.playwiresdk.config.PMConfigUnit
import com.melrelix.playwiresdk.config.PMConfigUnitNetwork
import com.melrelix.playwiresdk.loader.PMAdLoaderConfiguration

/**
 * Implementation of the Google Ad Manager network base class.
 */

internal class PMVastGamNetwork : PMVastNetworkBase() {
    override fun getVastUrl(
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork,
        loaderConfiguration: PMAdLoaderConfiguration?
    ): String {
        // Entries come in declaration order, so iu is first and cust_params is last, and each
        // entry gives exactly one pair.
        val keyValueStrings = VastGamParam.entries.map { it.toKeyValueString(config, configUnit, configUnitNetwork, loaderConfiguration) }

        val params = keyValueStrings.joinToString("&")

        // Example: the result starts baseUrl?iu=<code>&url=... and ends
        // ...&impl=s&nofb=1&cust_params=...
        return "$baseUrl?$params"
    }
}
