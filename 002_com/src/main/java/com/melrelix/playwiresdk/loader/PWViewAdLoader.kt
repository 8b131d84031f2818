package com.melrelix.playwiresdk.loader

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWAdRevenue
import kotlinx.coroutines.CompletableDeferred

internal class PWViewAdLoader(adUnit: PWAdUnit, adNetworkProvider: PWAdNetworkProviderInterface) :
    PWAdLoader(adUnit, adNetworkProvider) {

    var adViews = mapOf<PWAdNetworkType, ViewGroup>()
        private set

    private val intermediateListeners = mutableMapOf<PWAdNetworkType, PWAdNetwork.AdListener>()

    /**
     * Each ad network will create its own [ViewGroup] for this ad unit.
     * The views can be used later for displaying ads.
     *
     * You should call [destroyAdViews] to deallocate the views.
     *
     * @param context Context instance used during the view creation.
     *
     * @return Returns a [Map] of the created views.
     * The key of the [Map] is the [com.melrelix.playwiresdk.ads.PWAdNetworkType] of the network,
     * the value is the created [ViewGroup] instance.
     *
     * @see destroyAdViews
     */
    fun createAdViews(context: Context): Map<PWAdNetworkType, ViewGroup> {
        // While views are created, adViews still holds the previous map, so hideAdViewIfNeeded
        // judges by that map's size.
        val adViews = mutableMapOf<PWAdNetworkType, ViewGroup>()
        allAdNetworks.forEach { adNetwork ->
            adNetwork.createAdView(context, adUnit)?.let {
                hideAdViewIfNeeded(it)
                adViews[adNetwork.type] = it
            }
        }
        this.adViews = adViews

        return adViews
    }

    override fun loadFromAdNetwork(context: Context, adNetwork: PWAdNetwork, extras: Map<String, Any>?) {
        val view = adViews[adNetwork.type]

        if (view != null) {
            // Hidden again before each load so that no view shows until this round's winner is
            // picked.
            hideAdViewIfNeeded(view)
            adNetwork.loadAdView(view, extras)
        } else {
            // The missing view is reported through the network's listener as a load failure
            // instead of being thrown.
            adNetwork.listener?.onAdLoadFailed(PWAdError(PWAdErrorCode.INTERNAL_ERROR))
        }
    }

    // With several competing networks, views stay hidden until one of them wins the load.
    private fun hideAdViewIfNeeded(view: View) {
        // With one view or none there is no competition, so the view is left as it is.
        if (adViews.size > 1) {
            view.visibility = View.INVISIBLE
        }
    }

    override fun finalizeAdLoad(result: PWAdResult) {
        if (result is PWAdResult.Success) {
            val type = result.ad.adNetworkType
            val adNetwork = allAdNetworks.firstOrNull { it.type == type }

            if (adNetwork != null) {
                (intermediateListeners[type] as? IntermediateListener)?.firePendingEvents()
                adNetwork.listener = listener
                // The winner's view becomes visible; the views of losing networks stay invisible.
                adViews[type]?.visibility = View.VISIBLE
            }
        }

        // Buffered events of losing networks, and of every network after a failed load, are
        // discarded here.
        intermediateListeners.clear()
    }

    /**
     * Destroys the previously created ad views.
     *
     * @see createAdViews
     */
    fun destroyAdViews() {
        allAdNetworks.forEach { adNetwork ->
            adViews[adNetwork.type]?.let {
                // Networks without a view for this unit are skipped.
                adNetwork.destroyAdView(it)
            }
        }

        adViews = mapOf()
    }

    override fun createAdNetworkListener(
        type: PWAdNetworkType,
        deferred: CompletableDeferred<PWAdResult>
    ): PWAdNetwork.AdListener {
        val listener = IntermediateListener(deferred)
        // A new listener for the same type replaces the old one, so only the latest attempt's
        // events can be replayed.
        intermediateListeners[type] = listener
        return listener
    }

    // Buffers ad events until this network's load is chosen, then forwards them to the loader's listener.
    private inner class IntermediateListener(val deferred: CompletableDeferred<PWAdResult>) :
        PWAdNetwork.AdListener {

        /**
         * Events are kept in arrival order and replayed in that order.
         */
        private val pendingEvents = mutableListOf<() -> Unit>()

        fun firePendingEvents() {
            pendingEvents.forEach { it.invoke() }
            // Cleared after replay so each event fires only once.
            pendingEvents.clear()
        }

        override fun onAdLoaded(ad: PWAd) {
            deferred.complete(PWAdResult.Success(ad))
        }

        override fun onAdLoadFailed(error: PWAdError) {
            deferred.complete(PWAdResult.Failure(error))
        }

        override fun onAdClicked() {
            // The closure reads listener when it is replayed, not when the event arrives.
            pendingEvents.add { listener?.onAdClicked() }
        }

        override fun onAdExpanded() {
            pendingEvents.add { listener?.onAdExpanded() }
        }

        override fun onAdCollapsed() {
            pendingEvents.add { listener?.onAdCollapsed() }
        }

        override fun onAdImpression() {
            pendingEvents.add { listener?.onAdImpression() }
        }

        override fun onAdPaid(revenue: PWAdRevenue) {
            pendingEvents.add { listener?.onAdPaid(revenue) }
        }
    }
}
