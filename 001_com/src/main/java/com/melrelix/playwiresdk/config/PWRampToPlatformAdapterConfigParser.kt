/*
 * Converts a Ramp-format config string into the SDK's PWConfig. The wrapped Ramp parser does the
 * parsing, and its callback result is then mapped. An enabled Amazon setting becomes one ad-server
 * entry, each Ramp ad unit becomes a PWAdUnit with its mode, refresh, sizes and Amazon bid
 * configs, and app-level settings become a PWAppConfig. The handler receives null when the Ramp
 * parser yields null or any unit's mode is unknown, and otherwise gets the assembled config.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdServerConfig
import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.PWAdSize
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PWAdUnitConfig
import com.melrelix.playwiresdk.PWAppConfig
import com.melrelix.playwiresdk.PWBannerRefresh
import com.melrelix.playwiresdk.PWConfig

class PWRampToPlatformAdapterConfigParser(
    private val rampConfigParser: PWRampConfigParserProtocol,
    private val metadata: PWConfigFileMetadata
) : PWConfigParserProtocol {
    override fun parseConfig(data: String, handler: (PWConfig?) -> Unit) {
        // handler is invoked from inside the Ramp parser's callback; each path through the lambda
        // calls it once, returning early on failure.
        this.rampConfigParser.parseConfig(data) { result ->
            if (result == null) {
                handler(null)
                return@parseConfig
            }

            val adServerConfigs = mutableListOf<PWAdServerConfig>()
            // A missing or disabled Amazon block adds no ad server, leaving adServerConfigs empty;
            // geos and timeout come from the global settings.
            result.settings.amazon?.let {
                if (it.enabled) {
                    adServerConfigs += PWAdServerConfig(
                        name = "Amazon",
                        type = PWAdServerType.Amazon,
                        adapterClass = null,
                        key = it.id,
                        geos = result.settings.geo,
                        opensExternalUrls = true,
                        timeout = result.settings.timeout
                    )
                }
            }

            val adUnits = mutableListOf<PWAdUnit>()
            for (rampAdUnit in result.adUnits) {
                // The Ramp unit type is matched to PWAdMode by enum constant name; a name with no
                // counterpart fails the whole config with null, discarding units already built.
                val mode = try {
                    PWAdMode.valueOf(rampAdUnit.unit.name)
                } catch (exception: Exception) {
                    handler(null)
                    return@parseConfig
                }
                // The rate goes to userInitiated for Manual, to automatic for Auto and to both for
                // Hybrid; e.g. Hybrid with rate 30 sets both to 30. A unit without refresh gets
                // null.
                val refresh = rampAdUnit.refresh?.let { rampRefresh ->
                    PWBannerRefresh(
                        userInitiated = rampRefresh.rate.takeIf { rampRefresh.type == PWRampConfigAdUnitRefreshType.Manual || rampRefresh.type == PWRampConfigAdUnitRefreshType.Hybrid },
                        automatic = rampRefresh.rate.takeIf { rampRefresh.type == PWRampConfigAdUnitRefreshType.Auto || rampRefresh.type == PWRampConfigAdUnitRefreshType.Hybrid },
                        afterAdError = null
                    )
                }
                // Only entries with exactly two values are kept, read as width then height; e.g.
                // [[320,50],[300]] gives just 320x50.
                val adSizes: MutableList<PWAdSize> = rampAdUnit.sizes
                    .filter { it.size == 2 }
                    .map { PWAdSize(it[0].toInt(), it[1].toInt()) }
                    .toMutableList()
                val adBids = mutableListOf<PWAdUnitConfig>()
                for (bid in rampAdUnit.bids) {
                    val adUnitConfig = when (bid.bidder) {
                        PWRampConfig_AdUnit_Bid_Type.Amazon -> {
                            // An Amazon bid without params or adUnitId yields null and is skipped
                            // below; an absent bid size list falls back to the unit's sizes, but a
                            // present list with only malformed pairs gives an empty array.
                            bid.params?.adUnitId?.let { adUnitId ->
                                PWAdUnitConfig(
                                    name = "Amazon",
                                    serverKey = adUnitId,
                                    // Bid-specific sizes win over the ad unit's sizes
                                    sizes = (bid.sizes
                                        ?.filter { it.size == 2 }
                                        ?.map { PWAdSize(it[0].toInt(), it[1].toInt()) }
                                        ?.toTypedArray()
                                        ?: adSizes.toTypedArray()
                                        )
                                )
                            }
                        }
                    }
                    if (adUnitConfig != null) {
                        adBids += adUnitConfig
                    }
                }
                // Position, name and specifiedAdSizes stay null; the Ramp code becomes adUnitId.
                adUnits += PWAdUnit(
                    alias = rampAdUnit.alias,
                    configs = adBids.toTypedArray(),
                    position = null,
                    mode = mode,
                    name = null,
                    refresh = refresh,
                    adUnitId = rampAdUnit.code,
                    applovinBlockId = rampAdUnit.appLovinUnitId,
                    applovinAspectRatio = rampAdUnit.appLovinRatio,
                    adSizes = adSizes.toTypedArray(),
                    includeNative = rampAdUnit.includeNative,
                    bidding = rampAdUnit.bidding,
                    specifiedAdSizes = null
                )
            }

            val appConfig = PWAppConfig(
                googleManagerId = result.settings.gamAppId,
                applovinId = result.settings.appLovinId,
                adTestStoreUrl = result.settings.storeUrl,
                iabContentId = result.settings.categories
            )
            // Analytics settings are passed as adold, and interstitialTracking has no Ramp source
            // so stays null.
            val config = PWConfig(
                adServerConfigs = adServerConfigs.toTypedArray(),
                adUnits = adUnits.toTypedArray(),
                adold = result.settings.analytics,
                appConfig = appConfig,
                interstitialTracking = null
            )
            handler(config)
        }
    }
}
