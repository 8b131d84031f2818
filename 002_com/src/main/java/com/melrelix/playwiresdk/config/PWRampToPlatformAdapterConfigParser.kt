/*
 * Turns a ramp config JSON string into the platform PWConfig. It hands parsing to the injected
 * ramp parser and maps that parser's settings and ad units inside its callback. The result arrives
 * only through the handler. The handler gets null when the ramp parser yields null or when an ad
 * unit's type has no matching PWAdMode. Otherwise it gets a config holding the Amazon server entry
 * (when enabled), the mapped ad units and the app settings.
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

/**
 * Adapter configuration parser that:
 * 1. Uses the ramp config parser to parse the ramp config JSON
 * 2. Maps the new RampConfig model to the platform [PWConfig]
 */
internal class PWRampToPlatformAdapterConfigParser(
    private val rampConfigParser: PWRampConfigParserProtocol
) : PWConfigParserProtocol {

    override fun parseConfig(data: String, handler: (PWConfig?) -> Unit) {
        // All mapping runs inside the ramp parser's callback, so the handler is invoked from
        // wherever that parser calls back.
        rampConfigParser.parseConfig(data) { rampConfig ->
            if (rampConfig == null) {
                handler(null)
                // The labelled return leaves only this lambda; without it, mapping would go on to
                // read settings from a null config.
                return@parseConfig
            }

            val adServerConfigs = mutableListOf<PWAdServerConfig>()

            // Map Amazon server config if enabled
            rampConfig.settings.amazon?.let { amazonConfig ->
                if (amazonConfig.enabled) {
                    // The entry is named "Amazon", the same string that Amazon bids below use as
                    // serverConfig, which is how ad unit configs point at this server.
                    adServerConfigs += PWAdServerConfig(
                        name = "Amazon",
                        serverType = PWAdServerType.Amazon,
                        host = null,
                        account = amazonConfig.id,
                        useGeo = rampConfig.settings.geo,
                        isTest = true,
                        timeout = rampConfig.settings.timeout
                    )
                }
            }

            // Map ad units
            val adUnits = rampConfig.adUnits.mapNotNull { adUnit ->
                val adMode = try {
                    // The match is by constant name, so a ramp unit type maps only if PWAdMode
                    // declares a constant spelled exactly the same.
                    PWAdMode.valueOf(adUnit.unit.name)
                } catch (e: Exception) {
                    // This returns from the outer parseConfig lambda, not from mapNotNull. The
                    // handler receives null once and no further unit is mapped, so a single
                    // unknown unit type fails the whole config.
                    return@parseConfig handler(null)
                }

                // Map refresh configuration
                val refresh = adUnit.refresh?.let { refresh ->
                    PWBannerRefresh(
                        autoTime = if (refresh.type == PWRampConfigAdUnitRefreshType.Auto ||
                            refresh.type == PWRampConfigAdUnitRefreshType.Hybrid) {
                            // Auto and Hybrid fill autoTime, and Manual and Hybrid fill
                            // manualTime. A Hybrid refresh with rate 30 yields both times as 30,
                            // while Manual yields only manualTime 30.
                            refresh.rate
                        } else null,
                        manualTime = if (refresh.type == PWRampConfigAdUnitRefreshType.Manual ||
                            refresh.type == PWRampConfigAdUnitRefreshType.Hybrid) {
                            refresh.rate
                        } else null,
                        manualCount = null
                    )
                }

                // Map ad sizes
                val sizes = adUnit.sizes.mapNotNull { sizePair ->
                    if (sizePair.size == 2) {
                        // Only two-element entries become width and height: [320, 50] gives
                        // 320x50, while [320] or [320, 50, 1] is dropped without error.
                        PWAdSize(
                            width = sizePair[0],
                            height = sizePair[1]
                        )
                    } else null
                }

                // Map bids/ad unit configs
                val adUnitConfigs = adUnit.bids.mapNotNull { bid ->
                    val rawBidSizes = bid.sizes?.mapNotNull { sizePair ->
                        if (sizePair.size == 2) {
                            PWAdSize(
                                width = sizePair[0],
                                height = sizePair[1]
                            )
                        } else null
                    }

                    // Bid sizes replace the unit sizes whenever the bid has a sizes list at all,
                    // so a present but empty list stays empty instead of falling back.
                    val sizes = rawBidSizes ?: sizes

                    when (bid.bidder) {
                        PWAdUnitBidTypeRampConfig.Amazon -> {
                            // A bid whose params or adUnitId is null yields null and is removed by
                            // mapNotNull.
                            bid.params?.adUnitId?.let { id ->
                                PWAdUnitConfig(
                                    serverConfig = "Amazon",
                                    adUnitId = id,
                                    adSizes = sizes
                                )
                            }
                        }
                    }
                }

                // The lambda produces a unit here on every path that reaches it. gadSizes takes
                // the unit-level sizes, not any bid override.
                PWAdUnit(
                    name = adUnit.alias,
                    adUnitConfigs = adUnitConfigs,
                    strategy = null,
                    mode = adMode,
                    autorefreshTime = null,
                    refresh = refresh,
                    gadUnitId = adUnit.code,
                    appLovinUnitId = adUnit.appLovinUnitId,
                    appLovinRatio = adUnit.appLovinRatio,
                    gadSizes = sizes,
                    includeNative = adUnit.includeNative,
                    bidding = adUnit.bidding,
                    customTargets = null
                )
            }

            // Build app config from settings
            val appConfig = PWAppConfig(
                gamAppId = rampConfig.settings.gamAppId,
                appLovinAppId = rampConfig.settings.appLovinId,
                storeUrl = rampConfig.settings.storeUrl,
                categories = rampConfig.settings.categories
            )

            // Build complete platform config
            val config = PWConfig(
                serverConfigs = adServerConfigs,
                adUnits = adUnits,
                analytics = rampConfig.settings.analytics,
                app = appConfig,
                om = null,
                lorvemex = rampConfig.settings.lorvemexConfig
            )

            // Reached only after every ad unit's type has mapped to a PWAdMode.
            handler(config)
        }
    }
}
