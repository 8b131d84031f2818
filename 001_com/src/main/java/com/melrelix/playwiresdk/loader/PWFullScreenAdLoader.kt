package com.melrelix.playwiresdk.loader

import android.app.Activity
import android.content.Context
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.PWError
import kotlinx.coroutines.CompletableDeferred

/**
 * One full-screen ad object is created per network when the loader is constructed and reused for
 * every load from that network.
 */
class PWFullScreenAdLoader(
    adUnit: PWAdUnit,
    adNetworkProvider: PWAdNetworkProviderInterface
) : PWAdLoader(adUnit, adNetworkProvider) {

    // Map to store ad contents for each ad network
    val adContents: Map<PWAdNetworkType, PWAd?> =
        allAdNetworks.associate { adNetwork ->
            adNetwork.type to adNetwork.createFullScreenAd(adUnit)
        }

    /**
     * Loads an ad from the specified ad network using the provided context and extras.
     *
     * @param context The application context.
     * @param adNetwork The ad network from which to load the ad.
     * @param extras Additional parameters required for loading the ad.
     */
    override fun loadFromAdNetwork(context: Context, adNetwork: PWAdNetwork, extras: Map<String, Any>?) {
        // Null when the network's type was not among allAdNetworks at construction. With duplicate
        // types, associate keeps the last network's ad.
        adNetwork.loadFullScreenAd(context, adUnit, adContents[adNetwork.type], extras)
    }

    /**
     * Creates a listener for handling ad network events.
     *
     * @param type The type of ad network.
     * @param deferred The deferred for handling asynchronous ad loading.
     * @return The created listener for handling ad network events.
     */
    override fun createAdNetworkListener(type: PWAdNetworkType, deferred: CompletableDeferred<PWAd?>): PWAdNetwork.FullScreenAdListener =
        object : PWAdNetwork.FullScreenAdListener {

            // Re-read on every event, so a listener set after loading still gets show events. A
            // listener that is not a FullScreenAdListener receives none of them.
            private val fullScreenAdListener: PWAdNetwork.FullScreenAdListener?
                get() = listener as? PWAdNetwork.FullScreenAdListener

            override fun onAdLoaded(ad: PWAd) {
                // Only the first outcome counts, since later complete calls on a finished deferred
                // return false and are ignored.
                deferred.complete(ad)
            }

            override fun onAdLoadFailed(error: PWError) {
                // Failure completes with null rather than exceptionally, so the PWError is not
                // passed on to whoever awaits the deferred.
                deferred.complete(null)
            }

            override fun onAdClicked() {
                // Generic ad events reach any listener type, unlike the full-screen events below.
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
                fullScreenAdListener?.onFullScreenAdShowed()
            }

            override fun onFullScreenAdShowFailed(error: PWError) {
                fullScreenAdListener?.onFullScreenAdShowFailed(error)
            }

            override fun onFullScreenAdDismissed() {
                fullScreenAdListener?.onFullScreenAdDismissed()
            }

            override fun onFullScreenAdRewarded(type: String, amount: Int) {
                fullScreenAdListener?.onFullScreenAdRewarded(type, amount)
            }

        }

    /**
     * Displays the specified ad on the given activity.
     *
     * @param activity The activity on which to display the ad.
     * @param ad The ad to be displayed.
     */
    fun showAd(activity: Activity, ad: PWAd) {
        // If no network matches the ad's type, nothing is shown and no error is raised. With
        // duplicate types, the first match is used.
        allAdNetworks.firstOrNull {
            it.type == ad.adNetworkType
        }?.showFullScreenAd(activity, ad)
    }

}
