/*
 * Runs a one-shot header-bidding round for one named ad unit. At construction it looks up the ad
 * unit and builds a bidder for each of its configs that resolves. load gives each bidder the ad
 * contents and loads them all at once on the IO dispatcher, then waits for them all. On the main
 * dispatcher it then takes the bid of the first bidder that got one and calls the callback. Start
 * and end are logged with a timestamp, and the end log also has the duration.
 */
package com.melrelix.playwiresdk.headerbidding

import android.content.Context
import com.melrelix.playwiresdk.PWAdBidStrategyType
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PWAdUnitConfig
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManager
import com.melrelix.playwiresdk.launch
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.info
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal class PWAdSlot(
    val adUnitName: String,
    configProvider: PWAdConfigurationProviderInterface = PlaywireSDK.asPWAdUnitConfigurationProviderInterface,
    private val analyticsManager: AnalyticsAdSlotManager?,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) {
    /**
     * When this is null, no bidders are built and configureBid returns before calling the
     * callback.
     */
    internal val adUnit: PWAdUnit? = configProvider.adUnitAt(adUnitName)
    internal val bidders = mutableListOf<PWAdBidder>()
    var bid: PWAdBid? = null
        private set

    private var used: Boolean = false

    internal var logContext: Map<String, Any> = hashMapOf()
        set(value) {
            field = value
            bidders.forEachIndexed { index, bidder ->
                val bidderContext = HashMap(logContext)
                bidderContext["bidderIndex"] = index
                bidder.logContext = bidderContext
            }
        }

    init {
        // Setup bidders
        setupBidders(configProvider)
    }

    /**
     * A config is skipped without any log when its server config or its server-type bidder does
     * not resolve, so a bidder's index counts only the configs that resolved.
     */
    private fun setupBidders(configProvider: PWAdConfigurationProviderInterface) {
        val adUnit = this.adUnit ?: return
        val adUnitConfigs = adUnit.adUnitConfigs ?: return
        adUnitConfigs.forEach {
            getBidderWithConfig(adUnit, it, configProvider)?.also { b -> bidders.add(b) }
        }
    }

    private fun getBidderWithConfig(
        adUnit: PWAdUnit,
        adUnitConfig: PWAdUnitConfig,
        configProvider: PWAdBidderConfigurationProviderInterface
    ): PWAdBidder? {
        val serverConfig = configProvider.serverConfigAt(adUnitConfig.serverConfig) ?: return null
        val bidder = configProvider.getBidderForServerType(serverConfig.serverType) ?: return null
        bidder.config = PWAdBidderConfig(adUnit, adUnitConfig, serverConfig)
        return bidder
    }

    fun load(context: Context, adContents: List<PWAd>, onBidLoaded: () -> Unit) {
        // A second call returns without loading anything and without calling onBidLoaded.
        if (used) return
        used = true

        val bidderStart = System.currentTimeMillis()
        LoggerImpl.shared.info("biddingStart", message = null, logContext + mapOf("timestamp" to bidderStart))

        launch(ioDispatcher) {
            try {
                // setupAdContents runs for each bidder in turn, on this coroutine, before that
                // bidder's async load starts.
                bidders.map { b ->
                    b.setupAdContents(adContents)

                    async {
                        analyticsManager?.trackBidderAdLoadStart(b.type)
                        b.load(context)
                        analyticsManager?.trackBidderAdLoadEnd(b.type)
                    }
                }.awaitAll()
            } catch (e: Exception) {
                // The exception is only logged, and the code then goes on to choose a bid.
                LoggerImpl.shared.error("biddingEnd", "Bidding failed for $adUnitName: ${e.message}", logContext)
            }

            // Pick the bid on the main thread and notify
            withContext(mainDispatcher) { configureBid(onBidLoaded) }

            val bidderEnd = System.currentTimeMillis()
            LoggerImpl.shared.info(
                "biddingEnd", message = null,
                logContext + mapOf("timestamp" to bidderEnd, "duration" to bidderEnd - bidderStart)
            )
        }
    }

    internal fun getSuccessBidders(): List<PWAdBidder> {
        return bidders.filter { it.config.bid != null }
    }

    /**
     * A bid is set only when some bidder succeeded; otherwise it stays null, but onBidLoaded is
     * still called.
     */
    private fun configureBid(onBidLoaded: () -> Unit) {
        val adUnit = this.adUnit ?: return
        val successBidders = getSuccessBidders()
        if (successBidders.isNotEmpty()) {
            bid = when (adUnit.strategy ?: PWAdBidStrategyType.Priority) {
                PWAdBidStrategyType.Priority -> getFirstBid(successBidders)
            }
        }
        onBidLoaded()
    }

    /**
     * Expects a non-empty list whose first entry has a bid. Example: for bidders [A without a bid,
     * B with a bid, C with a bid], the filtered list is [B, C], so B's bid wins.
     */
    internal fun getFirstBid(successBidders: List<PWAdBidder>): PWAdBid {
        return successBidders[0].config.bid!!
    }
}
