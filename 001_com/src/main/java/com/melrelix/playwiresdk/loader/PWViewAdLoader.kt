/*
 * Loads view-based ads from several ad networks at once and shows only the one that wins.
 * createAdViews builds one view per network; it must run first, or every load reports "Missing ad
 * view.". loadFromAdNetwork loads each network into its view, which stays hidden while two or more
 * views exist. Each network gets an IntermediateListener that completes the load's deferred and
 * holds back all other callbacks. finalizeAdLoad then reveals the winning view and replays only
 * that network's held events.
 */
package com.melrelix.playwiresdk.loader

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.PWError

import kotlinx.coroutines.CompletableDeferred

internal class PWViewAdLoader(adUnit: PWAdUnit, adNetworkProvider: PWAdNetworkProviderInterface) :
    PWAdLoader(adUnit, adNetworkProvider) {

    /**
     * Keyed by network type and replaced whole by createAdViews; a network whose createAdView
     * returns null gets no entry.
     */
    var adViews: Map<PWAdNetworkType, ViewGroup> = emptyMap()
        private set

    fun createAdViews(context: Context): Map<PWAdNetworkType, ViewGroup> {
        adViews = allAdNetworks.mapNotNull { adNetwork ->
            adNetwork.createAdView(context, adUnit)?.let {
                hideAdViewIfNeeded(it)
                adNetwork.type to it
            }
        }.toMap()

        return adViews
    }

    override fun loadFromAdNetwork(
        context: Context,
        adNetwork: PWAdNetwork,
        extras: Map<String, Any>?
    ) {
        adViews[adNetwork.type]?.let { adView ->
            hideAdViewIfNeeded(adView)
            adNetwork.loadAdView(adView, extras)
        } ?: run {
            // A network with no view reports the failure through its own listener instead of
            // loading.
            adNetwork.listener?.onAdLoadFailed(PWError("Missing ad view."))
        }
    }

    /**
     * Filled by createAdNetworkListener and emptied in finalizeAdLoad, so it holds at most one
     * listener per type for the current load.
     */
    private val intermediateListeners = mutableMapOf<PWAdNetworkType, PWAdNetwork.AdListener>()

    /**
     * One view stays visible; with two, both become INVISIBLE until finalizeAdLoad picks one.
     */
    private fun hideAdViewIfNeeded(view: View) {
        if (adViews.size > 1) {
            view.visibility = View.INVISIBLE
        }
    }

    /**
     * A null result or an unmatched type shows no view and replays nothing, but the listeners are
     * still cleared, which drops every network's held events.
     */
    override fun finalizeAdLoad(result: PWAd?) {
        val pwAdNetworkType = result?.adNetworkType
        allAdNetworks.find { it.type == pwAdNetworkType }?.let {
            // Only show view if this one is successful
            (intermediateListeners[pwAdNetworkType] as? IntermediateListener)?.firePendingEvents()
            adViews[pwAdNetworkType]?.visibility = View.VISIBLE
        }
        intermediateListeners.clear()

        super.finalizeAdLoad(result)
    }

    /**
     * Only networks that have an entry in adViews are asked to destroy it; adViews itself keeps
     * its entries.
     */
    fun destroyAdViews() {
        allAdNetworks.forEach { adNetwork ->
            adViews[adNetwork.type]?.let { adView ->
                adNetwork.destroyAdView(adView)
            }
        }
    }

    override fun createAdNetworkListener(
        type: PWAdNetworkType, deferred: CompletableDeferred<PWAd?>
    ): PWAdNetwork.AdListener {
        // A second call for the same type replaces the earlier listener, so only the latest one
        // can have its events replayed.
        return IntermediateListener(deferred).also {
            intermediateListeners[type] = it
        }
    }

    private inner class IntermediateListener(val deferred: CompletableDeferred<PWAd?>) :
        PWAdNetwork.AdListener {
        private val pendingEvents = mutableListOf<() -> Unit>()
        fun firePendingEvents() {
            pendingEvents.forEach { it() }
            // Clearing after the replay makes each held event fire at most once.
            pendingEvents.clear()
        }

        override fun onAdLoaded(ad: PWAd) {
            deferred.complete(ad)
        }

        override fun onAdLoadFailed(error: PWError) {
            // A failure completes with null rather than with an exception; a later complete on an
            // already finished deferred has no effect.
            deferred.complete(null)
        }

        override fun onAdClicked() {
            // The callback reads the loader's listener when it is replayed, not when the click
            // happens.
            pendingEvents.add {
                listener?.onAdClicked()
            }
        }

        override fun onAdExpanded() {
            pendingEvents.add {
                listener?.onAdExpanded()
            }
        }

        override fun onAdCollapsed() {
            pendingEvents.add {
                listener?.onAdCollapsed()
            }
        }

        override fun onAdImpression() {
            pendingEvents.add {
                listener?.onAdImpression()
            }
        }

        override fun onAdPaid(revenue: PWAdRevenue) {
            pendingEvents.add {
                listener?.onAdPaid(revenue)
            }
        }
    }
}
