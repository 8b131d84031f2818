/*
 * Loads one ad for a named ad unit by passing it through a series of gates and then through a
 * waterfall of networks. The constructor reads the global config once and picks the unit whose
 * name matches. load checks that both exist, applies the frequency cap and the random success
 * rate, and chooses either the single mock network or the unit's configured networks. networkLoad
 * then tries those networks one after another until one fills. lastSuccess is written by load's
 * callback and read by isPastFrequencyCap, so the cap counts from the last fill. Subclasses turn
 * the returned PMNetwork into a concrete ad and may override adImpressed.
 */
package com.melrelix.playwiresdk.loader

import android.content.Context
import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.ads.PMTargeting
import com.melrelix.playwiresdk.config.PMConfig
import com.melrelix.playwiresdk.config.PMConfigNetwork
import com.melrelix.playwiresdk.config.PMConfigUnit
import com.melrelix.playwiresdk.config.PMConfigUnitNetwork
import com.melrelix.playwiresdk.init.PlaywireMobileAds
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.info
import com.melrelix.playwiresdk.logger.warning
import com.melrelix.playwiresdk.networks.PMNetwork
import com.melrelix.playwiresdk.networks.PMNetworkAdapter
import com.melrelix.playwiresdk.networks.mock.PMMockNetworkAdapter

open class PMAdLoader internal constructor(internal val configuration: PMAdLoaderConfiguration) {

    internal val id: Long = System.currentTimeMillis()

    internal var config: PMConfig? = null
    internal var configUnit: PMConfigUnit? = null
    var targeting: PMTargeting? = null

    /**
     * config and configUnit are read only here. Unless they are reassigned later, a loader built
     * before PlaywireMobileAds.config is set fails every load with AdLoadingUserSDKNoInitialized.
     * A name that matches no unit fails every load with AdLoadingUserBadUnitName.
     */
    init {
        config = PlaywireMobileAds.config
        configUnit = config?.units?.firstOrNull { it.name == configuration.adUnitName }
    }

    /// Load
    // ------------------------------------------------------

    internal fun load(context: Context, onComplete: (PMNetwork?) -> Unit) {
        // The mutable properties are copied into locals so that, after the null check, the
        // compiler can treat them as non-null for the rest of the method.
        val config = config
        val configUnit = configUnit

        if (config == null || configUnit == null) {
            val eventData = mapOf("ad unit" to configuration.adUnitName)
            if (config == null) {
                LoggerImpl.shared.error(
                    "AdLoadingUserSDKNoInitialized",
                    "Trying to load an ad before SDK is properly initialized",
                    eventData
                )
            } else if (configUnit == null) {
                LoggerImpl.shared.error(
                    "AdLoadingUserBadUnitName",
                    "Unit Name Configuration not found",
                    eventData
                )
            }
            onComplete(null)
            return
        }

        // A missing refresh block or frequency cap counts as 0 seconds, so any load after the
        // first millisecond passes. For example, with a 30-second cap and a fill 20 s ago, 20000
        // is not above 30000, so the load is refused.
        if (!isPastFrequencyCap(configUnit.refresh?.frequencyCap ?: 0)) {
            LoggerImpl.shared.info(
                "AdLoadingRefreshFrequencyCap",
                "Ad Unit failed refreshing by frequency cap",
                mapOf(
                    "ad unit" to configuration.adUnitName,
                )
            )
            onComplete(null)
            return
        }

        // Math.random() is in [0, 1), so the load goes on with about successRate probability. With
        // 0.3, a roll of 0.5 rejects it. A rate of 1 or more skips the roll entirely.
        if (configuration.successRate < 1) {
            val dice = Math.random()
            if (dice > configuration.successRate) {
                LoggerImpl.shared.info(
                    "AdLoadingResultNoSuccessRate",
                    "Ad Unit failed loading by user-defined rate",
                    mapOf(
                        "ad unit" to configuration.adUnitName,
                        "rate" to configuration.successRate
                    )
                )
                onComplete(null)
                return
            }
        }

        var configUnitNetworks: Array<PMConfigUnitNetwork>?
        var networkAdapters: Map<String, PMNetworkAdapter>?

        if (configuration.mock) {
            // Mock mode ignores the unit's own network list and uses one mock adapter built for
            // this load. That adapter is initialised with a callback that does nothing.
            configUnitNetworks = arrayOf(PMConfigUnitNetwork.Default.mock)
            val networkConfig = PMConfigNetwork.Default.mock
            val adapter = PMMockNetworkAdapter()
            adapter.initialize(context, networkConfig) {
                // Do nothing
            }
            networkAdapters = mapOf(PMConfigUnitNetwork.Default.mock.name to adapter)

            LoggerImpl.shared.info(
                "AdLoadingResultMock",
                "Ad Unit forced to use mock network by user",
                mapOf(
                    "ad unit" to configuration.adUnitName,
                )
            )
        } else {
            configUnitNetworks = configUnit.networks
            networkAdapters = PlaywireMobileAds.networkAdapters
        }

        if (configUnitNetworks != null) {
            networkLoad(
                context,
                networkAdapters,
                config,
                configUnit,
                configUnitNetworks,
                0,
            ) { network ->
                if (network != null) {
                    // Only a fill moves lastSuccess forward, so failed loads never start a new
                    // frequency-cap window.
                    lastSuccess = System.currentTimeMillis()
                }
                onComplete(network)
            }
        } else {
            LoggerImpl.shared.info(
                "AdLoadingNetworkUnavailable",
                "No network is available",
                mapOf(
                    "ad unit" to configuration.adUnitName
                )
            )
            // Also reached when the networks list is null. An empty array instead goes to
            // networkLoad, which reports no fill at once.
            onComplete(null)
        }
    }

    /// Network Load
    // -----------------------------------------------------

    private fun networkLoad(
        context: Context,
        networkAdapters: Map<String, PMNetworkAdapter>,
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetworks: Array<PMConfigUnitNetwork>,
        index: Int,
        onComplete: (PMNetwork?) -> Unit
    ) {
        // Reached when the list is exhausted. For example, with [A, B, C], where A has no adapter,
        // B does not fill and C does not fill, the index reaches 3 and the load ends with null.
        if (index >= configUnitNetworks.size) {
            LoggerImpl.shared.warning(
                "AdLoadingResultNoFill",
                "Ad Unit failed being filled by all networks",
                mapOf("ad unit" to configuration.adUnitName)
            )
            onComplete(null)
            return
        }

        val configUnitNetwork = configUnitNetworks[index]
        val networkName = configUnitNetwork.name
        val networkAdapter = networkAdapters[networkName]
        // A network is skipped without a request if its adapter is missing, not initialised, or
        // does not support the unit's mode.
        if (networkAdapter != null && networkAdapter.isInitialized && networkAdapter.supportsMode(
                configUnit.mode
            )
        ) {
            val network = networkAdapter.createNetwork()

            network.load(
                context,
                config,
                configUnit,
                configUnitNetwork,
                configuration
            ) {
                // The result is read from network.isSuccess after the network's load callback
                // runs. A no-fill goes on to the next index from inside that callback, so networks
                // are tried one at a time.
                if (network.isSuccess) {
                    LoggerImpl.shared.info(
                        "AdLoadingNetworkFill",
                        "Ad Unit has been filled by network",
                        mapOf(
                            "ad unit" to configuration.adUnitName,
                            "network" to networkName
                        )
                    )

                    onComplete(network)
                } else {
                    LoggerImpl.shared.info(
                        "AdLoadingNetworkNoFill",
                        "Ad Unit failed to be filled by network",
                        mapOf(
                            "ad unit" to configuration.adUnitName,
                            "network" to networkName
                        )
                    )
                    networkLoad(
                        context,
                        networkAdapters,
                        config,
                        configUnit,
                        configUnitNetworks,
                        index + 1,
                        onComplete
                    )
                }
            }
            // Without this return, the code would fall through and also start the next network
            // while this one is still loading.
            return
        }

        networkLoad(
            context,
            networkAdapters,
            config,
            configUnit,
            configUnitNetworks,
            index + 1,
            onComplete
        )
    }

    /// Frequency Cap
    // ---------------------------------------------------------------

    private var lastSuccess: Long = 0

    // Returns true when enough time has passed since the last success to load again
    private fun isPastFrequencyCap(seconds: Int): Boolean {
        val frequencyCap = seconds * 1000
        val timeDifference = System.currentTimeMillis() - lastSuccess

        // The check is strict, so exactly the cap length is still too soon. With lastSuccess at 0,
        // the first load passes for any practical cap.
        return timeDifference > frequencyCap
    }

    /// Ad Events
    // -------------------------------------------------------------

    open fun adImpressed(ad: PMAd) {

    }
}
