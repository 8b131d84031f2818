/*
 * Loads and shows full-screen ads for one ad unit across the loader's ad networks. At construction
 * each network may create an ad object, which is kept by network type. A load asks the matching
 * network to fill its ad object, and the listener built here completes a deferred with success or
 * failure. For a successful result, finalizeAdLoad sets the loader's own listener on the matching
 * network, so later events reach it directly. showAd then hands the ad to the network whose type
 * matches the ad's type.
 */
package com.melrelix.playwiresdk.loader

import android.app.Activity
import android.content.Context
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWAdRevenue
import kotlinx.coroutines.CompletableDeferred

internal class PWFullScreenAdLoader(adUnit: PWAdUnit, adNetworkProvider: PWAdNetworkProviderInterface) :
    PWAdLoader(adUnit, adNetworkProvider) {

    val adContents: Map<PWAdNetworkType, PWAd>

    init {
        // Networks that return null from createFullScreenAd get no entry, and if two ads share a
        // type, associateBy keeps the last one.
        adContents = allAdNetworks.mapNotNull { it.createFullScreenAd(adUnit) }.associateBy { it.adNetworkType }
    }

    override fun loadFromAdNetwork(context: Context, adNetwork: PWAdNetwork, extras: Map<String, Any>?) {
        val ad = adContents[adNetwork.type]
        if (ad != null) {
            adNetwork.loadFullScreenAd(context, adUnit, ad, extras)
        } else {
            // A network with no ad object for this unit is reported as an internal load failure
            // through that network's current listener, if it has one.
            adNetwork.listener?.onAdLoadFailed(PWAdError(PWAdErrorCode.INTERNAL_ERROR))
        }
    }

    /**
     * Shows an ad on the screen.
     *
     * @param activity The [Activity] on which the ad should be shown.
     * @param ad The previously loaded [PWAd] instance to be shown.
     */
    fun showAd(activity: Activity, ad: PWAd) {
        // Does nothing when no network has the ad's type.
        val adNetwork = allAdNetworks.firstOrNull { it.type == ad.adNetworkType }
        adNetwork?.showFullScreenAd(activity, ad)
    }

    override fun finalizeAdLoad(result: PWAdResult) {
        if (result is PWAdResult.Success) {
            val adNetwork = allAdNetworks.firstOrNull { it.type == result.ad.adNetworkType }
            // The network's listener changes only on success; a failed result leaves every
            // listener as it was.
            adNetwork?.listener = listener
        }
    }

    override fun createAdNetworkListener(
        type: PWAdNetworkType,
        deferred: CompletableDeferred<PWAdResult>
    ): PWAdNetwork.FullScreenAdListener {
        // Load results complete the deferred, and all other events are forwarded to the loader's
        // listener at once rather than buffered.
        return object : PWAdNetwork.FullScreenAdListener {
            override fun onAdLoaded(ad: PWAd) {
                deferred.complete(PWAdResult.Success(ad))
            }

            override fun onAdLoadFailed(error: PWAdError) {
                deferred.complete(PWAdResult.Failure(error))
            }

            override fun onAdClicked() {
                listener?.onAdClicked()
            }

            override fun onAdExpanded() {
                listener?.onAdExpanded()
            }

            override fun onAdCollapsed() {
                listener?.onAdCollapsed()
            }

            override fun onAdImpression() {
                listener?.onAdImpression()
            }

            override fun onAdPaid(revenue: PWAdRevenue) {
                listener?.onAdPaid(revenue)
            }

            override fun onFullScreenAdShowed() {
                // Show, dismiss and reward events go out only when the loader's listener also
                // implements FullScreenAdListener; otherwise they are dropped.
                fullScreenAdListener?.onFullScreenAdShowed()
            }

            override fun onFullScreenAdShowFailed(error: PWAdError) {
                fullScreenAdListener?.onFullScreenAdShowFailed(error)
            }

            override fun onFullScreenAdDismissed() {
                fullScreenAdListener?.onFullScreenAdDismissed()
            }

            override fun onFullScreenAdRewarded(type: String, amount: Int) {
                fullScreenAdListener?.onFullScreenAdRewarded(type, amount)
            }

            /**
             * This is read on every call, so it follows any later change to listener.
             */
            private val fullScreenAdListener: PWAdNetwork.FullScreenAdListener?
                get() = listener as? PWAdNetwork.FullScreenAdListener
        }
    }
}
