/*
 * Defines the contract each ad network backend implements so callers can drive banner, native and
 * full-screen ads the same way. A network is initialized once with a config, then creates, loads
 * and destroys views or full-screen ads. Results come back through the settable listener, and size
 * changes go through sizeManager.
 */
package com.melrelix.playwiresdk.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeView

interface PWAdNetwork {
    val type: PWAdNetworkType
    var listener: AdListener?
    var sizeManager: AdSizeManager?

    suspend fun initialize(context: Context, config: PWConfig)

    /**
     * Returns null when this network cannot build a view for the unit; load results arrive via
     * listener.
     */
    fun createAdView(context: Context, adUnit: PWAdUnit): ViewGroup?
    fun loadAdView(adView: ViewGroup, extras: Map<String, Any?>?)
    /**
     * Has an empty default body, so networks without native support need not override it.
     */
    fun configureNativeView(nativeView: PWNativeView, adUnit: PWAdUnit) {}
    fun destroyAdView(adView: ViewGroup)

    /**
     * The returned PWAd, which may be null, is passed back into loadFullScreenAd.
     */
    fun createFullScreenAd(adUnit: PWAdUnit): PWAd?
    fun loadFullScreenAd(context: Context, adUnit: PWAdUnit, ad: PWAd?, extras: Map<String, Any?>?)
    fun showFullScreenAd(activity: Activity, ad: PWAd)
    fun destroyFullScreenAd(ad: PWAd)

    interface AdListener {
        fun onAdLoaded(ad: PWAd)
        fun onAdLoadFailed(error: PWError)
        fun onAdClicked()
        fun onAdExpanded()
        fun onAdCollapsed()
        fun onAdImpression()
        fun onAdPaid(revenue: PWAdRevenue)
    }

    /**
     * Adds show, dismiss and reward callbacks on top of the load and revenue callbacks.
     */
    interface FullScreenAdListener : AdListener {
        fun onFullScreenAdShowed()
        fun onFullScreenAdShowFailed(error: PWError)
        fun onFullScreenAdDismissed()
        fun onFullScreenAdRewarded(type: String, amount: Int)
    }

    interface AdSizeManager {
        fun resizeAdView(widthDp: Int, heightDp: Int)
    }
}
