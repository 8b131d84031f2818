package com.melrelix.playwiresdk.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeView

/**
 * Interface defining the contract for ad network implementations.
 * Each supported ad network implements this interface.
 *
 * This abstraction allows the SDK to manage multiple ad networks uniformly
 * while each network handles its own SDK initialization and ad loading logic.
 */
interface PWAdNetwork {
    /**
     * Delegate for receiving ad events from the network.
     */
    interface AdListener {
        /** Called when an ad is successfully loaded */
        fun onAdLoaded(ad: PWAd)
        /** Called when an ad fails to load */
        fun onAdLoadFailed(error: PWAdError)
        /** Called when an ad is clicked */
        fun onAdClicked()
        /** Called when an ad is expanded */
        fun onAdExpanded()
        /** Called when an ad is dismissed/collapsed */
        fun onAdCollapsed()
        /** Called when an ad impression is registered */
        fun onAdImpression()
        /** Called when revenue information is received */
        fun onAdPaid(revenue: PWAdRevenue)
    }

    /** Delegate for receiving full screen ad lifecycle events */
    interface FullScreenAdListener : AdListener {
        /** Called when a full screen ad (interstitial/rewarded) is displayed */
        fun onFullScreenAdShowed()
        /** Called when a full screen ad fails to display with a contextualized error */
        fun onFullScreenAdShowFailed(error: PWAdError)
        /** Called when a full screen ad is closed */
        fun onFullScreenAdDismissed()
        /** Called when a rewarded ad grants reward to user */
        fun onFullScreenAdRewarded(type: String, amount: Int)
    }

    /**
     * Manager interface for handling dynamic ad sizing and constraints.
     */
    interface AdSizeManager {
        /**
           * Resizes an ad view based on network-reported dimensions.
           * @param widthDp The width in DP
           * @param heightDp The height in DP
           */
        fun resizeAdView(widthDp: Int, heightDp: Int)
    }

    /** The type of this ad network */
    val type: PWAdNetworkType

    /** Delegate for receiving ad events from the network */
    var listener: AdListener?

    var sizeManager: AdSizeManager?

    /**
     * Initializes the ad network SDK.
     *
     * @param context Application context
     * @param config PWConfig containing network keys for all supported networks
     */
    suspend fun initialize(context: Context, config: PWConfig)

    /**
     * Configure the native view with platform-specific behavior.
     *
     * Default implementation is empty - networks override only if needed.
     *
     * @param nativeView The native view to configure
     * @param adUnit The ad unit configuration containing platform-specific settings
     */
    fun configureNativeView(nativeView: PWNativeView, adUnit: PWAdUnit) {
        // Default empty implementation - networks override if needed
    }

    /**
     * Creates an ad view for the specified ad unit.
     *
     * @param context Application context
     * @param adUnit The ad unit configuration
     * @return Platform-specific ad view, or null if creation fails
     */
    fun createAdView(context: Context, adUnit: PWAdUnit): ViewGroup?

    /**
     * Loads an ad into the specified view with optional extras.
     *
     * @param adView The ad view to load content into
     * @param extras Platform-specific configuration parameters
     */
    fun loadAdView(adView: ViewGroup, extras: Map<String, Any>?)

    /**
     * Destroys an ad view and cleans up its resources.
     *
     * @param adView The ad view to destroy
     */
    fun destroyAdView(adView: ViewGroup)

    /**
     * Wraps the network's own full-screen ad object in a PWAd, whose adNetworkType records which
     * network created it. A null result means there is no ad object for the load, show or destroy
     * calls below.
     */
    fun createFullScreenAd(adUnit: PWAdUnit): PWAd?

    fun loadFullScreenAd(context: Context, adUnit: PWAdUnit, ad: PWAd, extras: Map<String, Any>?)

    /**
     * Takes an Activity rather than a Context because full-screen ads are shown from one.
     * FullScreenAdListener declares the callbacks for shown, failed to show, dismissed and
     * rewarded.
     */
    fun showFullScreenAd(activity: Activity, ad: PWAd)

    /**
     * Receives the same PWAd that createFullScreenAd returned, so each network can release its own
     * adObject.
     */
    fun destroyFullScreenAd(ad: PWAd)
}
