/*
 * Loads one ad for an ad unit by running a bid competition across the configured ad networks. When
 * bidding is configured, every primary network's load is started first and then awaited, and the
 * best-paying success wins. Google Ad Manager (GAM), if configured, then loads last with a price
 * floor taken from that winning bid. Subclasses supply the per-network load and a listener that
 * completes a CompletableDeferred; loadAd drives the competitions, reports to `listener`, then
 * calls finalizeAdLoad. Set `sizeManager` and `listener` before calling loadAd.
 */
package com.melrelix.playwiresdk.loader

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.launch
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.info
import com.melrelix.playwiresdk.logger.warning
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Abstract class to load ads from ad networks
 */
internal abstract class PWAdLoader(
    val adUnit: PWAdUnit,
    val adNetworkProvider: PWAdNetworkProviderInterface
) {

    /**
     * Read only after the competition ends, so it can be set any time before a load finishes.
     */
    var listener: PWAdNetwork.AdListener? = null
    /**
     * Copied into each network at the start of loadAd, so a later change takes effect only on the
     * next load.
     */
    var sizeManager: PWAdNetwork.AdSizeManager? = null
    val adNetworkTypes: List<PWAdNetworkType>

    /**
     * In seconds; for example, 2.5 becomes a 2500 ms limit in loadAd.
     */
    private val timeout: Double = adUnit.bidding?.timeout ?: 2.5
    private val floorPriceMultiplier: Double? = adUnit.bidding?.multiplier
    private val primaryAdNetworks: List<PWAdNetwork>
    private val gamFinalAdNetwork: PWAdNetwork?
    protected val allAdNetworks: List<PWAdNetwork>

    // Load ad from ad network
    protected abstract fun loadFromAdNetwork(context: Context, adNetwork: PWAdNetwork, extras: Map<String, Any>?)
    // Create ad network listener
    protected abstract fun createAdNetworkListener(type: PWAdNetworkType, deferred: CompletableDeferred<PWAdResult>): PWAdNetwork.AdListener
    // Finalize ad load (does not run until a final ad result is determined)
    protected open fun finalizeAdLoad(result: PWAdResult) {}

    // Configure ad networks based on mediation configuration
    init {
        // If the provider has no GAM network, no networks are configured at all, and loadAd
        // reports the INTERNAL_ERROR failure.
        if (PlaywireSDK.test) {
            // In test mode, skip primary competition and use only GAM
            primaryAdNetworks = emptyList()
            gamFinalAdNetwork = adNetworkProvider.getAdNetworkForType(PWAdNetworkType.GAM)
        } else {
            val bidding = adUnit.bidding
            // GAM is kept out of the primaries and held for the floor-price round, and types the
            // provider cannot resolve are dropped.
            if (bidding != null && bidding.networks.isNotEmpty()) {
                // Load mediation ad networks
                primaryAdNetworks = bidding.networks
                    .filter { it != PWAdNetworkType.GAM }
                    .mapNotNull { adNetworkProvider.getAdNetworkForType(it) }

                // Without GAM in the list, runFinalCompetition returns null and the primary result
                // stands.
                gamFinalAdNetwork = if (bidding.networks.contains(PWAdNetworkType.GAM)) { adNetworkProvider.getAdNetworkForType(PWAdNetworkType.GAM) } else { null }
            } else {
                // Load single ad network
                val type = PWAdNetworkType.forAdUnit(adUnit)
                // A null network here leaves both lists empty.
                val singleAdNetwork = adNetworkProvider.getAdNetworkForType(type)
                primaryAdNetworks = listOfNotNull(singleAdNetwork)
                gamFinalAdNetwork = null
            }
        }

        // GAM goes last, so `adNetworkTypes` lists the primaries first and then GAM.
        allAdNetworks = primaryAdNetworks + listOfNotNull(gamFinalAdNetwork)
        adNetworkTypes = allAdNetworks.map { it.type }
    }

    /**
     * Runs on the main dispatcher; the returned Job lets the caller cancel a load in progress.
     */
    fun loadAd(context: Context, extras: Map<String, Any>?): Job = launch(Dispatchers.Main) {
        LoggerImpl.shared.info("adLoadStart", data = mapOf("adUnit" to adUnit.name, "adNetworks" to adNetworkTypes.map { it.serverName }))

        // Share info with each ad network
        allAdNetworks.forEach {
            it.sizeManager = sizeManager
        }

        // Set initial finalResult; likely replaced
        var finalResult: PWAdResult = PWAdResult.Failure(PWAdError(PWAdErrorCode.INTERNAL_ERROR))

        // The timeout applies only when two or more networks compete. When it fires, `finalResult`
        // keeps whatever setResult stored last, such as the primary winner while GAM was still
        // loading.
        if (adNetworkTypes.size > 1) {
            // More than one ad network; add timeout
            val timedOut = withTimeoutOrNull((timeout * 1000).toLong().toDuration(DurationUnit.MILLISECONDS)) {
                runCompetitions(context, extras) { finalResult = it }
            }
            if (timedOut == null) { LoggerImpl.shared.warning("adLoadTimeout", "Ad load timeout") }
        } else {
            // Only one ad network; no timeout
            runCompetitions(context, extras) { finalResult = it }
        }

        // Copying into a local val lets the smart casts work, because `finalResult` is a var
        // captured by the lambdas.
        when (val result = finalResult) {
            is PWAdResult.Success -> {
                LoggerImpl.shared.info("adLoadResult", "Ad result chosen", mapOf("adNetwork" to result.ad.adNetworkType.serverName))
                listener?.onAdLoaded(result.ad)
            }
            is PWAdResult.Failure -> {
                LoggerImpl.shared.warning("adLoadResult", "No ads loaded")
                listener?.onAdLoadFailed(result.error)
            }
        }
        // Runs after the listener callback, including after a timeout.
        finalizeAdLoad(finalResult)
    }

    /**
     * setResult is called as soon as each stage decides, so a cancelled run leaves the latest
     * decided result behind.
     */
    suspend fun runCompetitions(context: Context, extras: Map<String, Any>?, setResult: (PWAdResult) -> Unit) {
        // Bid competition for primary networks
        val primaryResults = runPrimaryCompetition(context, extras)

        // Find best result, else use first result
        val winningPrimaryResult = primaryResults.filterIsInstance<PWAdResult.Success>()
            .filter { it.ad.revenue != null }
            .maxByOrNull { it.ad.revenue!! }
        // The backup is the first primary in list order and may be a failure or a success with
        // null revenue. The floor is the winner's revenue times the multiplier: a revenue of 1.2
        // with a multiplier of 1.5 gives 1.8, and no winner gives 0.
        val backupPrimaryResult = primaryResults.firstOrNull()

        // Primary competition winner is the initial result
        (winningPrimaryResult ?: backupPrimaryResult)?.let { setResult(it) }

        // Calculate floor price
        val floorPrice = (winningPrimaryResult?.ad?.revenue ?: 0.0) * (floorPriceMultiplier ?: 1.0)

        // Floor price competition
        val finalResult = runFinalCompetition(context, floorPrice, extras)

        // A GAM success replaces the primary result whatever its price. A GAM failure replaces it
        // only when no success had a revenue, which includes overwriting a success that had a null
        // revenue.
        finalResult?.let {
            when (it) {
                is PWAdResult.Success -> setResult(it) // Always use if success
                is PWAdResult.Failure -> {
                    // Only use if first result failed or missing
                    if (winningPrimaryResult == null) { setResult(it) }
                }
            }
        }
    }

    /**
     * Starts every load before awaiting any, then awaits them in list order, so the returned
     * results line up with `primaryAdNetworks`.
     */
    private suspend fun runPrimaryCompetition(context: Context, extras: Map<String, Any>?): List<PWAdResult> {
        return primaryAdNetworks.map { adNetwork ->
            val result = CompletableDeferred<PWAdResult>()
            // The listener must be attached before the load starts so the network's callback
            // completes this deferred; it replaces any listener left from an earlier load.
            adNetwork.listener = createAdNetworkListener(adNetwork.type, result)
            loadFromAdNetwork(context, adNetwork, extras)

            adNetwork.type to result
        }.map { (adNetworkType, deferred) ->
            val result = deferred.await()

            when (result) {
                is PWAdResult.Success -> {
                    LoggerImpl.shared.info("adNetworkLoad", "Ad loaded", mapOf("adNetwork" to adNetworkType.serverName, "price" to (result.ad.revenue ?: 0.0)))
                }
                is PWAdResult.Failure -> {
                    LoggerImpl.shared.warning("adNetworkLoad", "Ad load failed", mapOf("adNetwork" to adNetworkType.serverName, "error" to (result.error.message ?: "")))
                }
            }
            result
        }
    }

    private suspend fun runFinalCompetition(context: Context, floorPrice: Double, extras: Map<String, Any>?): PWAdResult? {
        // Without GAM there is no final round.
        val adNetwork = gamFinalAdNetwork ?: return null
        // Add floor price to extras
        val modifiedExtras = extras?.toMutableMap() ?: mutableMapOf()
        // A floor of zero, meaning no primary winner, adds no targeting. A builder passed under
        // "GAMAdRequestBuilder" is reused so its settings are kept, and a price of 1.8 is sent as
        // "1.80".
        if (floorPrice > 0) {
            val builder = extras?.get("GAMAdRequestBuilder") as? AdManagerAdRequest.Builder ?: AdManagerAdRequest.Builder()
            modifiedExtras["GAMAdRequestBuilder"] = builder.addCustomTargeting("price_floor", formatRevenue(floorPrice))
        }

        // Load ad from ad network
        val result = CompletableDeferred<PWAdResult>()
        adNetwork.listener = createAdNetworkListener(adNetwork.type, result)
        loadFromAdNetwork(context, adNetwork, modifiedExtras)
        // Under a timeout, cancellation can end this wait, leaving the primary result in place.
        val finalResult = result.await()

        when (finalResult) {
            is PWAdResult.Success -> {
                LoggerImpl.shared.info("adNetworkLoad", "Ad loaded using floor price", mapOf("adNetwork" to adNetwork.type.serverName, "floorPrice" to floorPrice))
            }
            is PWAdResult.Failure -> {
                LoggerImpl.shared.warning("adNetworkLoad", "Ad load failed", mapOf("adNetwork" to adNetwork.type.serverName, "error" to (finalResult.error.message ?: "")))
            }
        }

        return finalResult
    }

    // Format revenue value to string
    protected fun formatRevenue(revenue: Double): String {
        // For example, 1.8 becomes "1.80", with a point whatever the device's locale.
        return String.format(Locale.US, "%.2f", revenue)
    }
}
