/*
 * Runs one ad load for an ad unit. Construction decides which networks compete. loadAd then
 * launches a main-dispatcher coroutine that loads every primary network at once, keeps the
 * highest-revenue result, and may ask the GAM network for an ad above a floor derived from that
 * winner. Subclasses supply the actual load call and a listener that completes one
 * CompletableDeferred per network, which is how network callbacks feed back into the competition.
 * sizeManager is copied to the networks when loadAd starts. listener is read when the outcome is
 * reported and again in finalizeAdLoad.
 */
package com.melrelix.playwiresdk.loader

import android.content.Context

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PWNotifier
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.launch
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWError

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

abstract class PWAdLoader(
    val adUnit: PWAdUnit,
    val adNetworkProvider: PWAdNetworkProviderInterface
) {
    var listener: PWAdNetwork.AdListener? = null
    var sizeManager: PWAdNetwork.AdSizeManager? = null

    /**
     * Timeout is in seconds, so the 2.5 default becomes 2500 ms in loadAd.
     */
    private val timeout = adUnit.bidding?.timeout ?: 2.5
    /**
     * When this is null the floor equals the winning revenue unchanged.
     */
    private val floorPriceMultiplier = adUnit.bidding?.multiplier

    /** Primary ad networks to compete against each other to get a winner for Final */
    private val primaryAdNetworks: List<PWAdNetwork>

    /** Final ad network after primary ad network winner is determined */
    private val gamFinalAdNetwork: PWAdNetwork?

    init {
        // TESTING
        if (PlaywireSDK.test) {
            // In test mode no primary networks run, so the floor is 0 and GAM is requested without
            // price targeting.
            primaryAdNetworks = emptyList()
            gamFinalAdNetwork = adNetworkProvider.getAdNetworkForType(PWAdNetworkType.GAM)
        // NON-TESTING (BIDDING)
        } else {
            val bidding = adUnit.bidding
            if (bidding != null && bidding.networks.isNotEmpty()) {
                // GAM is kept out of the primary round even when listed, and types the provider
                // cannot supply are dropped.
                primaryAdNetworks = bidding.networks
                    .filter { it != PWAdNetworkType.GAM }
                    .mapNotNull { adNetworkProvider.getAdNetworkForType(it) }
                // GAM joins only as the final round, and only when bidding lists it.
                gamFinalAdNetwork = if (bidding.networks.contains(PWAdNetworkType.GAM)) adNetworkProvider.getAdNetworkForType(PWAdNetworkType.GAM) else null
            } else {
                // NON-TESTING (NO BIDDING) - Single Ad Network
                val type = PWAdNetworkType.forAdUnit(adUnit)
                // Without bidding networks, one network chosen from the ad unit type loads alone
                // with no final round.
                primaryAdNetworks = listOfNotNull(adNetworkProvider.getAdNetworkForType(type))
                gamFinalAdNetwork = null
            }
        }
    }

    /** All ad networks including primary and final */
    protected val allAdNetworks = primaryAdNetworks + listOfNotNull(gamFinalAdNetwork)

    /**
     * The count of these types decides in loadAd whether the timeout applies.
     */
    val adNetworkTypes = allAdNetworks.map { it.type }

    /**
     * Locale.US keeps a dot as the decimal separator, e.g. 1.234 becomes "1.23" on any device
     * locale.
     */
    protected fun formatRevenue(revenue: Double) = "%.2f".format(Locale.US, revenue)

    protected abstract fun loadFromAdNetwork(context: Context, adNetwork: PWAdNetwork, extras: Map<String, Any>?)

    fun loadAd(context: Context, extras: Map<String, Any>?): Job {
        return launch(Dispatchers.Main) {
            PWNotifier.log("Ad load starting for '${adUnit.name}' using [${adNetworkTypes.joinToString { it.serverName }}]")
            allAdNetworks.forEach {
                it.sizeManager = sizeManager
            }

            var finalResult: PWAd? = null
            // A single network gets no timeout and is awaited until its listener completes the
            // deferred.
            if (adNetworkTypes.size > 1) {
                val result = withTimeoutOrNull((timeout * 1000).toLong()) {
                    // The result is stored through a callback so a primary winner set before the
                    // timeout survives when the GAM round is cut off.
                    runCompetitions(context, extras) { finalResult = it }
                }
                if (result == null) {
                    PWNotifier.log("Ad load timeout")
                }
            } else {
                runCompetitions(context, extras) { finalResult = it }
            }

            finalResult?.let {
                PWNotifier.log("Ad result chosen from ${it.adNetworkType.serverName}")
                listener?.onAdLoaded(it)
            } ?: run {
                PWNotifier.log("No ads loaded")
                listener?.onAdLoadFailed(PWError("Ad load failed"))
            }
            // Runs after the listener has been told of success or failure.
            finalizeAdLoad(finalResult)
        }
    }

    /**
     * Finalize ad load by clearing listeners and associating only the winner.
     */
    protected open fun finalizeAdLoad(result: PWAd?) {
        // Only networks of the winning type keep the outer listener; all others are detached, and
        // on failure every network is.
        allAdNetworks.forEach { adNetwork ->
            adNetwork.listener = if (result?.adNetworkType != null && adNetwork.type == result.adNetworkType) listener else null
        }
    }

    /**
     * Run competitions asynchronously.
     */
    private suspend fun runCompetitions(context: Context, extras: Map<String, Any>?, setResult: (PWAd?) -> Unit) {
        val primaryResults = runPrimaryCompetition(context, extras)
        // Ads without revenue cannot win, e.g. revenues [null, 0.8, 1.2] pick the 1.2 ad.
        val winningPrimaryResult = primaryResults.filter { it.revenue != null }.maxByOrNull { it.revenue!! }
        // The first loaded ad is used only when none reports revenue.
        val backupPrimaryResult = primaryResults.firstOrNull()
        setResult(winningPrimaryResult ?: backupPrimaryResult)

        val revenue = winningPrimaryResult?.revenue ?: 0.0
        // E.g. revenue 1.20 with multiplier 1.1 gives a floor of 1.32, sent as "1.32".
        val floorPrice: Double = revenue * (floorPriceMultiplier ?: 1.0)
        val result = runFinalCompetition(context, floorPrice, extras)
        // A failed GAM load leaves the primary result in place.
        if (result != null) {
            setResult(result)
        }
    }

    /**
     * Run the primary competition and collect the loaded ads.
     */
    private suspend fun runPrimaryCompetition(context: Context, extras: Map<String, Any>?): List<PWAd> {
        // Every load starts before any await, so the networks load concurrently. The listener is
        // set before loading so an immediate callback is not missed.
        val deferredResults = primaryAdNetworks.map { adNetwork ->
            // Create a new CompletableDeferred to hold the result
            val deferredResult = CompletableDeferred<PWAd?>()

            // Create a new listener that the AdNetwork can use to return a non-null result.
            adNetwork.listener = createAdNetworkListener(adNetwork.type, deferredResult)

            // Load the Ad asynchronously.
            loadFromAdNetwork(context, adNetwork, extras)

            adNetwork.type to deferredResult
        }

        // Await each result in order and keep the non-null ones
        return deferredResults.mapNotNull { (type, deferred) ->
            val result = deferred.await()
            if (result != null) {
                PWNotifier.log("Ad loaded from ${type.serverName} with price: ${result.revenue ?: 0.0}")
            } else {
                PWNotifier.log("Ad load failed from ${type.serverName}")
            }
            result
        }
    }

    /**
     * Run the final competition on the GAM ad network using the floor price.
     */
    private suspend fun runFinalCompetition(context: Context, floorPrice: Double, extras: Map<String, Any>?): PWAd? {
        return gamFinalAdNetwork?.let { adNetwork ->
            // Update GAMAdRequestBuilder in extras
            val updatedExtras: MutableMap<String, Any> = extras?.toMutableMap() ?: mutableMapOf()
            // With a floor of 0 the GAM request carries no price_floor targeting.
            if (floorPrice > 0) {
                // A builder passed under this key is reused so the caller's targeting stays,
                // otherwise a new one is made.
                var gamRequestBuilder: AdManagerAdRequest.Builder = extras?.get("GAMAdRequestBuilder") as? AdManagerAdRequest.Builder ?: AdManagerAdRequest.Builder()
                gamRequestBuilder = gamRequestBuilder.addCustomTargeting("price_floor", formatRevenue(floorPrice))
                updatedExtras["GAMAdRequestBuilder"] = gamRequestBuilder
            }

            val deferredGAMAdLoad = CompletableDeferred<PWAd?>()

            // Create a new listener that the AdNetwork can use to return a non-null result.
            adNetwork.listener = createAdNetworkListener(adNetwork.type, deferredGAMAdLoad)

            loadFromAdNetwork(context, adNetwork, updatedExtras)
            // Resolves when the listener built above completes the deferred.
            val result = deferredGAMAdLoad.await()
            if (result != null) {
                PWNotifier.log("Ad loaded from ${adNetwork.type.serverName} using floor price: ${floorPrice}")
            } else {
                PWNotifier.log("Ad load failed from ${adNetwork.type.serverName}")
            }
            result
        }
    }

    /**
     * Create an ad network listener for competitions.
     */
    abstract protected fun createAdNetworkListener(type: PWAdNetworkType, deferred: CompletableDeferred<PWAd?>): PWAdNetwork.AdListener
}
