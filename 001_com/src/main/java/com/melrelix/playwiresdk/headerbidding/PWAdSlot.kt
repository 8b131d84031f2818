/*
 * Builds bidders for one named ad unit and runs a single header-bidding round with them. The
 * constructor resolves the unit and adds one bidder for each unit config whose server config and
 * bidder both resolve, keeping config order. load starts every bidder concurrently on the IO
 * dispatcher, waits for all of them, then picks the winning bid and calls back on the main thread.
 * biddingStart and biddingEnd events bracket the round. A slot bids only once: after the first
 * load, later calls do nothing.
 */
package com.melrelix.playwiresdk.headerbidding

import android.content.Context

import com.melrelix.playwiresdk.PWAdBidStrategyType
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PWAdUnitConfig
import com.melrelix.playwiresdk.PWNotifier
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.launch
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.analytics.AdSlotAnalyticsManagerInterface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * PWAdSlot represents a slot to display an ad.
 * It can select the winner bid for the associated ad request and start bidders to ask for ad contents.
 * It also notifies bidding results back to ad request.
 */
class PWAdSlot(
    val adUnitName: String,
    configProvider: PWAdConfigurationProviderInterface = PlaywireSDK.asPWAdUnitConfigurationProviderInterface,
    private val analyticsManager: AdSlotAnalyticsManagerInterface?
) {
    internal val adUnit: PWAdUnit? = configProvider.adUnitAt(adUnitName)
    internal val bidders = mutableListOf<PWAdBidder>()
    var bid: PWAdBid? = null
        private set
    private var used: Boolean = false
    /**
     * The default value does not pass through the setter, so bidders receive a context only when
     * logContext is assigned after construction.
     */
    internal var logContext: Map<String, Any> = hashMapOf()
        set(value) {
            field = value
            for ((index, bidder) in bidders.withIndex()) {
                // Each bidder gets its own copy, e.g. {slot=a} becomes {slot=a, bidderIndex=1} for
                // the second bidder, so indexes never leak between bidders.
                val bidderContext = HashMap<String, Any>(logContext)
                bidderContext["bidderIndex"] = index
                bidder.logContext = bidderContext
            }
        }

    init {
        setupBidders(configProvider = configProvider)
    }

    private fun setupBidders(configProvider: PWAdConfigurationProviderInterface) {
        val unit = adUnit ?: return

        if (unit.adUnitConfigs == null) {
            return
        }

        // List order follows adUnitConfigs, and the Priority strategy relies on this order.
        for (unitConfig in unit.adUnitConfigs) {
            val bidder = getBidderWithConfig(
                adUnit = unit,
                adUnitConfig = unitConfig,
                configProvider = configProvider
            )
            if (bidder != null) {
                bidders.add(bidder)
            }
        }
    }

    private fun getBidderWithConfig(
        adUnit: PWAdUnit,
        adUnitConfig: PWAdUnitConfig,
        configProvider: PWAdBidderConfigurationProviderInterface
    ): PWAdBidder? {
        // A missing server config or bidder drops this config without error.
        val bidderServerConfig = configProvider.serverConfigAt(adUnitConfig.serverConfig)
            ?: return null

        val bidder = configProvider.getBidderForServerType(bidderServerConfig.serverType)
            ?: return null

        val bidderConfig = PWAdBidderConfig(
            unit = adUnit,
            unitConfig = adUnitConfig,
            serverConfig = bidderServerConfig
        )
        // The bid is later read from this config object, so it must be attached before the bidder
        // is used.
        bidder.config = bidderConfig
        return bidder
    }

    fun load(context: Context, adContents: List<PWAd>, onBidLoaded: () -> Unit) {
        // The flag is set before any work starts, so a second call returns even while the first
        // round is still running.
        if (used) {
            return
        }
        used = true

        val bidderStart = PWNotifier.timestamp()
        PWNotifier.notifyEvent(
            "biddingStart",
            false,
            logContext,
            hashMapOf("timestamp" to bidderStart)
        )

        launch(Dispatchers.IO) {
            // setupAdContents runs in order before each bidder's async load starts, and awaitAll
            // waits for every load.
            bidders.map { bidder ->
                bidder.setupAdContents(adContents)
                return@map async {
                    analyticsManager?.trackBidderAdLoadStart(bidder.type)

                    bidder.load(context)

                    analyticsManager?.trackBidderAdLoadEnd(bidder.type)
                }
            }.awaitAll()

            // The callback runs on the main thread, and biddingEnd is sent only after the callback
            // has returned.
            withContext(Dispatchers.Main) {
                configureBid(onBidLoaded)
            }

            val bidderEnd = PWNotifier.timestamp()
            PWNotifier.notifyEvent(
                "biddingEnd",
                false,
                logContext,
                hashMapOf(
                    "timestamp" to bidderEnd,
                    "duration" to bidderEnd - bidderStart
                )
            )
        }
    }

    /**
     * A bidder counts as successful only when its config holds a non-null bid.
     */
    internal fun getSuccessBidders() = bidders.filter { it.config.bid != null }

    internal fun configureBid(onBidLoaded: () -> Unit) {
        // If the unit name did not resolve, this returns before onBidLoaded is invoked.
        val unit = adUnit ?: return
        val successBidders = getSuccessBidders()
        if (successBidders.isNotEmpty()) {
            // The strategy defaults to Priority, which takes the first successful bidder in config
            // order.
            val strategy = unit.strategy ?: PWAdBidStrategyType.Priority
            bid = when (strategy) {
                PWAdBidStrategyType.Priority -> getFirstBid(successBidders)
            }
        }
        // This is invoked even when no bidder succeeded, in which case bid keeps its previous
        // value.
        onBidLoaded.invoke()
    }

    internal fun getFirstBid(successBidders: List<PWAdBidder>): PWAdBid {
        // Precondition: the list is non-empty and its first entry has a bid, otherwise this
        // throws.
        return successBidders[0].config.bid!!
    }
}
