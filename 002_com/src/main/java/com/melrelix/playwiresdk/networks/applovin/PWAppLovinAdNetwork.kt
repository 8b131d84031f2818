/*
 * Adapts AppLovin MAX to the PWAdNetwork interface: it starts the SDK, builds banner views and
 * native loaders, and creates, loads, shows and destroys interstitial, rewarded and app-open ads.
 * This one instance is set as the MAX ad listener and revenue listener on every banner view and
 * full-screen ad it creates, so all MAX callbacks arrive at the same methods below. The
 * loadingFullScreenAd field decides where a load result goes. It is set just before a full-screen
 * load and cleared by the first load callback, so a load while it is null counts as a banner load.
 * Full-screen events reach the listener only if it is a FullScreenAdListener.
 */
package com.melrelix.playwiresdk.networks.applovin

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdSize
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetwork.AdListener
import com.melrelix.playwiresdk.ads.PWAdNetwork.AdSizeManager
import com.melrelix.playwiresdk.ads.PWAdNetwork.FullScreenAdListener
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeView
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A custom [PWAdNetwork] implementation of AppLovin MAX.
 */
class PWAppLovinAdNetwork :
    PWAdNetwork,
    MaxAdViewAdListener,
    MaxRewardedAdListener,
    MaxAdRevenueListener {

    override val type = PWAdNetworkType.APP_LOVIN
    override var sizeManager: AdSizeManager? = null
    override var listener: AdListener? = null
    /**
     * The full-screen ad whose load is in progress. Only one is tracked: a second loadFullScreenAd
     * call replaces it before the first load reports back.
     */
    private var loadingFullScreenAd: PWAd? = null
    /**
     * This is null whenever listener is a plain AdListener, and then every full-screen callback
     * below is dropped.
     */
    private val fullScreenAdListener: FullScreenAdListener?
        get() = listener as? FullScreenAdListener

    override suspend fun initialize(
        context: Context,
        config: PWConfig
    ) {
        // A null or empty key returns at once, so initialize finishes without starting the SDK.
        val sdkKey = config.app.appLovinAppId ?: return
        if (sdkKey.isEmpty()) {
            return
        }

        // Suspends the caller until AppLovin's completion callback runs. The callback's
        // configuration argument is ignored, so a failed start still resumes normally.
        suspendCancellableCoroutine<Unit> { continuation ->
            val initializationConfig = AppLovinSdkInitializationConfiguration
                .builder(sdkKey)
                .setMediationProvider("max")
                .build()

            AppLovinSdk.getInstance(context).initialize(
                initializationConfig
            ) {
                continuation.resume(Unit)
            }
        }
    }

    override fun configureNativeView(nativeView: PWNativeView, adUnit: PWAdUnit) {
        if (adUnit.mode != PWAdMode.Native) return
        val adUnitId = adUnit.appLovinUnitId
        if (adUnitId.isNullOrEmpty()) return

        // The loader and renderer wrappers share one MaxNativeAdLoader, so the renderer draws the
        // ads that this same loader fetched.
        val loader = MaxNativeAdLoader(adUnitId)
        nativeView.configureNativeImplementation(
            loader = AppLovinNativeLoader(loader),
            renderer = AppLovinNativeRenderer(loader)
        )
        // Each unit's ad id comes from its appLovinUnitId, and no request or listener object is
        // supplied.
        nativeView.configureNativeLoad(
            adUnitIdProvider = { it.appLovinUnitId },
            requestProvider = { null },
            listenerProvider = { null }
        )
    }

    override fun createAdView(context: Context, adUnit: PWAdUnit): ViewGroup? {
        if (adUnit.mode != PWAdMode.Banner) return null

        val id = adUnit.appLovinUnitId
        if (id == null) {
            return null
        }
        // Only the first listed size is used. For example, a unit listing 728x90 and then 320x50
        // is mapped from 728x90 alone.
        val size = adUnit.gadSizes?.firstOrNull()
        if (size == null) {
            return null
        }

        val maxAdFormat = getAdFormat(size)
        if (maxAdFormat == null) {
            return null
        }
        return MaxAdView(id, maxAdFormat).apply {
            setListener(this@PWAppLovinAdNetwork)
            setRevenueListener(this@PWAppLovinAdNetwork)
            setExtraParameter("allow_pause_auto_refresh_immediately", "true")
            // Auto-refresh is stopped on creation, so a new banner appears only when loadAdView
            // calls loadAd.
            stopAutoRefresh()

            if (maxAdFormat == MaxAdFormat.BANNER) {
                // This extra parameter is set only for the BANNER format, not for LEADER or MREC.
                setExtraParameter("force_banner", "true")
            }
        }
    }

    private fun getAdFormat(pwAdSize: PWAdSize): MaxAdFormat? {
        val size = AppLovinSdkUtils.Size(pwAdSize.width, pwAdSize.height)

        // Sizes are matched by exact equality with MAX's format sizes. A 300x250 size becomes
        // MREC, while a size such as 320x100 matches none and makes createAdView return null.
        return when (size) {
            MaxAdFormat.BANNER.size -> MaxAdFormat.BANNER
            MaxAdFormat.LEADER.size -> MaxAdFormat.LEADER
            MaxAdFormat.MREC.size -> MaxAdFormat.MREC
            else -> null
        }
    }

    /**
     * The extras are ignored, and a view that is not a MaxAdView is skipped silently.
     */
    override fun loadAdView(adView: ViewGroup, extras: Map<String, Any>?) {
        (adView as? MaxAdView)?.loadAd()
    }

    override fun destroyAdView(adView: ViewGroup) {
        (adView as? MaxAdView)?.destroy()
    }

    override fun createFullScreenAd(adUnit: PWAdUnit): PWAd? {
        val id = adUnit.appLovinUnitId
        if (id == null) {
            return null
        }

        // Any other mode, such as Banner or Native, gives null. The PWAd starts with no revenue
        // value; onAdLoaded fills it in later.
        return when (adUnit.mode) {
            PWAdMode.Interstitial ->
                MaxInterstitialAd(id).let { PWAd(type, it, null).also { _ ->
                    it.setListener(this)
                    it.setRevenueListener(this)
                } }

            PWAdMode.Rewarded ->
                MaxRewardedAd.getInstance(id).let { PWAd(type, it, null).also { _ ->
                    it.setListener(this)
                    it.setRevenueListener(this)
                } }

            PWAdMode.AppOpenAd ->
                MaxAppOpenAd(id).let { PWAd(type, it, null).also { _ ->
                    it.setListener(this)
                    it.setRevenueListener(this)
                } }

            else -> null
        }
    }

    override fun loadFullScreenAd(
        context: Context,
        adUnit: PWAdUnit,
        ad: PWAd,
        extras: Map<String, Any>?
    ) {
        // Recorded before loadAd runs, so the onAdLoaded callback can tie its result to this PWAd
        // instead of treating it as a banner load.
        loadingFullScreenAd = ad

        when(val adObject = ad.adObject) {
            is MaxInterstitialAd -> adObject.loadAd()
            is MaxRewardedAd -> adObject.loadAd()
            is MaxAppOpenAd -> adObject.loadAd()
        }
    }

    override fun showFullScreenAd(activity: Activity, ad: PWAd) {
        when(val adObject = ad.adObject) {
            is MaxInterstitialAd -> adObject.showAd(activity)
            is MaxRewardedAd -> adObject.showAd(activity)
            is MaxAppOpenAd -> adObject.showAd()
        }
    }

    override fun destroyFullScreenAd(ad: PWAd) {
        when(val adObject = ad.adObject) {
            is MaxInterstitialAd -> adObject.destroy()
            is MaxRewardedAd -> adObject.destroy()
            is MaxAppOpenAd -> adObject.destroy()
        }
    }

    override fun onAdLoaded(ad: MaxAd) {
        val fullScreenAd = loadingFullScreenAd
        if (fullScreenAd != null) {
            // Cleared before the listener is notified, so a later banner load is not mistaken for
            // this full-screen ad.
            loadingFullScreenAd = null
            // The listener receives a copy of the pending PWAd with MAX's revenue and network name
            // filled in, not the original object.
            fullScreenAdListener?.onAdLoaded(fullScreenAd.copy(
                revenue = ad.revenue,
                source = ad.networkName
            ))
        } else {
            // Banner path: the host view is resized to the loaded ad's own width and height, and
            // an impression is reported together with the load.
            sizeManager?.resizeAdView(ad.size.width, ad.size.height)
            listener?.onAdLoaded(PWAd(PWAdNetworkType.APP_LOVIN, ad, ad.revenue, ad.networkName))
            listener?.onAdImpression()
        }
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // Clears the pending ad so the next load success is not tied to it. The error goes to the
        // listener for both banner and full-screen loads.
        loadingFullScreenAd = null
        listener?.onAdLoadFailed(error.toPWAdError())
    }

    override fun onAdClicked(ad: MaxAd) {
        listener?.onAdClicked()
    }

    override fun onAdDisplayed(ad: MaxAd) {
        // The show event and the impression are both reported when the ad is displayed.
        fullScreenAdListener?.onFullScreenAdShowed()
        fullScreenAdListener?.onAdImpression()
    }

    override fun onAdHidden(ad: MaxAd) {
        fullScreenAdListener?.onFullScreenAdDismissed()
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        fullScreenAdListener?.onFullScreenAdShowFailed(error.toPWAdError())
    }

    override fun onAdExpanded(ad: MaxAd) {
        listener?.onAdExpanded()
    }

    override fun onAdCollapsed(ad: MaxAd) {
        listener?.onAdCollapsed()
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        // The reward's label and amount are passed through exactly as MAX reports them.
        fullScreenAdListener?.onFullScreenAdRewarded(reward.label, reward.amount)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        // Revenue is always reported with the currency "USD", for banner and full-screen ads
        // alike.
        listener?.onAdPaid(PWAdRevenue(ad.networkName, ad.revenue, "USD"))
    }
}
