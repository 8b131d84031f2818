/*
 * Connects Google Ad Manager to the PWAdNetwork interface. It starts the Mobile Ads SDK once a GAM
 * id precondition passes, builds and loads banner views, loads and shows four full-screen formats,
 * and passes load results, content events and revenue to the shared listener. Every loaded
 * full-screen ad, and every banner load, gets its own GamPaidEventListener. launchAdPaidTimeout
 * waits on that listener's deferred, starting when a banner loads or when a full-screen ad is
 * shown. It then reports the paid value, or an empty PWAdRevenue after five seconds.
 */
package com.melrelix.playwiresdk.networks.gam

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult
import com.melrelix.playwiresdk.ads.preconditions.GamIdMatchAdPrecondition
import com.melrelix.playwiresdk.ads.view.nativead.GoogleNativeRenderer
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeView
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewLoader
import com.melrelix.playwiresdk.launch
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.info
import com.melrelix.playwiresdk.revenue

import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Inner classes below read listener and sizeManager from here at event time, so replacing either
 * one affects later callbacks of ads that are already loaded.
 */
class PWGAMAdNetwork : PWAdNetwork {
    override val type = PWAdNetworkType.GAM

    /**
     * Only the banner listener uses this, to resize the host once the served ad size is known;
     * when it is null no resize happens.
     */
    override var sizeManager: PWAdNetwork.AdSizeManager? = null

    /**
     * Full-screen callbacks cast this to FullScreenAdListener; if the listener is only a plain
     * AdListener, show, dismiss, failure and reward events are dropped.
     */
    override var listener: PWAdNetwork.AdListener? = null

    /**
     * Suspends until the SDK reports completion, or returns at once when the precondition fails.
     */
    override suspend fun initialize(context: Context, config: PWConfig) {
        val preconditionResult = GamIdMatchAdPrecondition(
            context, config
        ).check(Unit)

        // On failure the error is logged and the function returns normally, so callers cannot tell
        // from the return that MobileAds was never initialized.
        if (preconditionResult is AdPreconditionResult.Failure){
            LoggerImpl.shared.error(
                "gamInit",
                data = preconditionResult.errorData
            )
            return
        }

        // The completion listener resumes the coroutine exactly once; if the caller is cancelled
        // first, the later resume is ignored by the cancellable continuation.
        suspendCancellableCoroutine { continuation ->
            MobileAds.initialize(context, object: OnInitializationCompleteListener{
                override fun onInitializationComplete(status: InitializationStatus) {
                    LoggerImpl.shared.info("gamInit", data = mapOf(
                        "status" to status
                    ))
                    continuation.resume(Unit)
                }
            })
        }
    }

    /**
     * Returns null, and creates no view, for any mode other than Banner or when the unit has no
     * sizes.
     */
    override fun createAdView(context: Context, adUnit: PWAdUnit): ViewGroup? {
        val adSizes = getValidAdSizes(adUnit) ?: return null
        val gamAdView = AdManagerAdView(context)
        gamAdView.adUnitId = adUnit.gadUnitId
        // The listener and paid listener are attached before any load, so the first load's events
        // are not missed.
        gamAdView.adListener = GamBannerAdListener(gamAdView)
        gamAdView.onPaidEventListener = GamPaidEventListener()
        // Several sizes may be offered; the size actually served is read from adView.adSize in
        // onAdLoaded.
        gamAdView.setAdSizes(*adSizes.toTypedArray())
        return gamAdView
    }

    private fun getValidAdSizes(adUnit: PWAdUnit): List<AdSize>? {
        return when (adUnit.mode) {
            // Each PW size maps one to one, e.g. gadSizes [320x50, 300x250] gives two AdSize
            // values; a null or empty list yields null.
            PWAdMode.Banner -> adUnit.gadSizes?.takeIf { it.isNotEmpty() }?.map { pwAdSize ->
                AdSize(pwAdSize.width, pwAdSize.height)
            }
            else -> return null
        }
    }

    override fun loadAdView(adView: ViewGroup, extras: Map<String, Any>?) {
        // Views not made by createAdView are ignored silently, with no load and no callback.
        if (adView !is BaseAdView) return

        // A caller may pass a prepared builder under "GAMAdRequestBuilder"; a missing entry or a
        // value of another type falls back to an empty builder.
        val adRequestBuilder = extras?.get("GAMAdRequestBuilder") as? AdManagerAdRequest.Builder
            ?: AdManagerAdRequest.Builder()

        val adRequest = adRequestBuilder.build()
        adView.loadAd(adRequest)
    }

    override fun destroyAdView(adView: ViewGroup) {
        if (adView !is BaseAdView) return
        // Releases the SDK view; it should not be loaded again afterwards.
        adView.destroy()
    }

    override fun createFullScreenAd(adUnit: PWAdUnit): PWAd {
        // The returned PWAd wraps a bare Any, which matches no branch in showFullScreenAd; the
        // showable ad is the one delivered later through listener.onAdLoaded.
        return PWAd(PWAdNetworkType.GAM, adObject = Any(), null)
    }

    override fun loadFullScreenAd(
        context: Context,
        adUnit: PWAdUnit,
        ad: PWAd,
        extras: Map<String, Any>?
    ) {
        // Same extras lookup as loadAdView, so one prepared builder can serve either kind of ad.
        val adRequestBuilder = extras?.get("GAMAdRequestBuilder") as? AdManagerAdRequest.Builder
            ?: AdManagerAdRequest.Builder()

        val adRequest = adRequestBuilder.build()

        // Any other mode, including Banner, loads nothing and fires no listener callback, so a
        // caller waiting on a result will not get one.
        when (adUnit.mode) {
            PWAdMode.Interstitial -> loadInterstitialAd(context, adUnit.gadUnitId, adRequest)
            PWAdMode.Rewarded -> loadRewardedAd(context, adUnit.gadUnitId, adRequest)
            PWAdMode.RewardedInterstitial -> loadRewardedInterstitialAd(context, adUnit.gadUnitId, adRequest)
            PWAdMode.AppOpenAd -> loadAppOpenAd(context, adUnit.gadUnitId, adRequest)
            else -> Unit
        }
    }

    override fun showFullScreenAd(activity: Activity, ad: PWAd) {
        // Built on every show but used only by the two rewarded formats; the reward type and
        // amount are passed through unchanged.
        val rewardedListener = OnUserEarnedRewardListener { rewardItem ->
            (listener as? PWAdNetwork.FullScreenAdListener)?.onFullScreenAdRewarded(
                rewardItem.type,
                rewardItem.amount
            )
        }

        // Dispatch is on the runtime class of adObject; an object of any other type falls through
        // and nothing is shown or reported.
        when (val adObject = ad.adObject) {
            is AdManagerInterstitialAd -> adObject.show(activity)
            is RewardedAd -> adObject.show(activity, rewardedListener)
            is RewardedInterstitialAd -> adObject.show(activity, rewardedListener)
            is AppOpenAd -> adObject.show(activity)
        }
    }

    /**
     * The full-screen ad objects here have no destroy call, so releasing a PWAd only drops the
     * reference.
     */
    override fun destroyFullScreenAd(ad: PWAd) {
        //no destroy needed
    }

    private fun loadInterstitialAd(context: Context, adUnitId: String, adRequest: AdManagerAdRequest) {
        AdManagerInterstitialAd.load(context, adUnitId, adRequest, object : AdManagerInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                // The content and paid callbacks are attached before the ad is handed to the
                // listener, so events that fire during or right after onAdLoaded still get
                // through. The paid wait starts when the ad is shown.
                val paidEventListener = GamPaidEventListener()
                ad.fullScreenContentCallback = GamFullScreenContentCallback(ad.responseInfo, paidEventListener)
                ad.onPaidEventListener = paidEventListener
                // source is null when the response has no loaded adapter info.
                listener?.onAdLoaded(
                    PWAd(
                        type,
                        ad,
                        null,
                        source = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName
                    )
                )
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                // Load failures go straight to the listener; no retry happens here.
                listener?.onAdLoadFailed(error.toPWAdError())
            }
        })
    }

    /**
     * Same wiring as the interstitial path: callbacks attached first, then the ad is handed over,
     * and the paid wait starts only on show.
     */
    private fun loadRewardedAd(context: Context, adUnitId: String, adRequest: AdManagerAdRequest) {
        RewardedAd.load(context, adUnitId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                val paidEventListener = GamPaidEventListener()
                ad.fullScreenContentCallback = GamFullScreenContentCallback(ad.responseInfo, paidEventListener)
                ad.onPaidEventListener = paidEventListener
                listener?.onAdLoaded(
                    PWAd(
                        type,
                        ad,
                        null,
                        source = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName
                    )
                )
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                listener?.onAdLoadFailed(error.toPWAdError())
            }
        })
    }

    /**
     * Rewarded interstitials follow the rewarded path; the reward reaches the listener through the
     * OnUserEarnedRewardListener given at show time.
     */
    private fun loadRewardedInterstitialAd(context: Context, adUnitId: String, adRequest: AdManagerAdRequest) {
        RewardedInterstitialAd.load(context, adUnitId, adRequest, object : RewardedInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                val paidEventListener = GamPaidEventListener()
                ad.fullScreenContentCallback = GamFullScreenContentCallback(ad.responseInfo, paidEventListener)
                ad.onPaidEventListener = paidEventListener
                listener?.onAdLoaded(
                    PWAd(type, ad, null, source = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName)
                )
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                listener?.onAdLoadFailed(error.toPWAdError())
            }
        })
    }

    /**
     * App open ads use the same per-ad paid listener and content callback as the other full-screen
     * formats.
     */
    private fun loadAppOpenAd(context: Context, adUnitId: String, adRequest: AdManagerAdRequest) {
        AppOpenAd.load(context, adUnitId, adRequest, object : AppOpenAd.AppOpenAdLoadCallback(){
            override fun onAdLoaded(ad: AppOpenAd) {
                val paidEventListener = GamPaidEventListener()
                ad.fullScreenContentCallback = GamFullScreenContentCallback(ad.responseInfo, paidEventListener)
                ad.onPaidEventListener = paidEventListener
                listener?.onAdLoaded(
                    PWAd(
                        type,
                        ad,
                        null,
                        source = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName
                    )
                )
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                listener?.onAdLoadFailed(error.toPWAdError())
            }

        })
    }

    /**
     * Native ads are loaded by the PW native view itself; this only supplies the loader, the
     * renderer and the GAM id, request and listener factories it calls per load.
     */
    override fun configureNativeView(nativeView: PWNativeView, adUnit: PWAdUnit) {
        nativeView.configureNativeImplementation(
            loader = PWNativeViewLoader(),
            renderer = GoogleNativeRenderer()
        )

        nativeView.configureNativeLoad(
            adUnitIdProvider = { it.gadUnitId },
            requestProvider = { nativeView.buildGAMRequest(it) },
            listenerProvider = { nativeView.buildGAMListener() }
        )
    }

    /**
     * Inner so it can reach the network's listener, sizeManager and type; it holds the view to
     * read the served size and response after a load.
     */
    inner class GamBannerAdListener(private val adView: AdManagerAdView) : AdListener() {
        override fun onAdLoaded() {
            // adSize can be null, and then no resize is requested.
            adView.adSize?.let {
                sizeManager?.resizeAdView(it.width, it.height)
            }
            // Each load gets its own paid listener, so its wait hears only this load's paid event.
            val paidEventListener = GamPaidEventListener()
            adView.onPaidEventListener = paidEventListener
            listener?.onAdLoaded(
                PWAd(
                    type,
                    adView,
                    null,
                    source = adView.responseInfo?.loadedAdapterResponseInfo?.adSourceName
                )
            )
            // Banners are paid for around their load, so the wait starts here rather than on show.
            launchAdPaidTimeout(adView.responseInfo, paidEventListener)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            listener?.onAdLoadFailed(error.toPWAdError())
        }

        /**
         * Opening the ad's overlay is reported as an expansion and closing it as a collapse.
         */
        override fun onAdOpened() {
            listener?.onAdExpanded()
        }

        override fun onAdClosed() {
            listener?.onAdCollapsed()
        }

        override fun onAdImpression() {
            listener?.onAdImpression()
        }

        override fun onAdClicked() {
            listener?.onAdClicked()
        }
    }

    /**
     * responseInfo is captured at load time and later supplies the ad source name for revenue
     * reporting.
     */
    inner class GamFullScreenContentCallback(
        private val responseInfo: ResponseInfo?,
        private val paidEventListener: GamPaidEventListener
    ) : FullScreenContentCallback() {

        /**
         * A getter rather than a stored value, so each event sees the current listener.
         */
        private val fullScreenAdListener: PWAdNetwork.FullScreenAdListener?
            get() = listener as? PWAdNetwork.FullScreenAdListener

        override fun onAdClicked() {
            listener?.onAdClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            fullScreenAdListener?.onFullScreenAdDismissed()
        }

        /**
         * Revenue waiting starts before onFullScreenAdShowed is sent; both happen on every show
         * callback.
         */
        override fun onAdShowedFullScreenContent() {
            // A full-screen ad is paid for when shown, which may be long after its load.
            launchAdPaidTimeout(responseInfo, paidEventListener)
            fullScreenAdListener?.onFullScreenAdShowed()
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            // Show failures start no paid wait, so no revenue is reported for that ad.
            fullScreenAdListener?.onFullScreenAdShowFailed(error.toPWAdError())
        }

        override fun onAdImpression() {
            listener?.onAdImpression()
        }

    }

    // Waits up to five seconds for a paid event; reports empty revenue if none arrives
    private fun launchAdPaidTimeout(responseInfo: ResponseInfo?, paidEventListener: GamPaidEventListener) = launch {
        // Each ad, and each load of a banner, has its own paid listener and deferred, so another
        // wait neither replaces nor clears this one.
        // If no paid event completes the deferred within 5000 ms, adValue is null and the empty
        // revenue branch below runs.
        val adValue = withTimeoutOrNull(5000.milliseconds) {
            // Suspends on the deferred only; the paid listener completes it from onPaidEvent.
            paidEventListener.paidEventDeferred.await()
        }
        // Without a loaded adapter the empty report is sent even when a paid value did arrive.
        val loadedAdapterResponseInfo = responseInfo?.loadedAdapterResponseInfo
        // Both a source and a value are needed; e.g. a value of 12000 micros from a named source
        // yields a PWAdRevenue with that source name, the value's revenue and its currency.
        if (loadedAdapterResponseInfo != null && adValue != null) {
            listener?.onAdPaid(
                PWAdRevenue(
                    loadedAdapterResponseInfo.adSourceName,
                    adValue.revenue,
                    adValue.currencyCode
                )
            )
        } else {
            // Timeout, missing response info or missing adapter all give the same empty source,
            // zero amount and empty currency.
            listener?.onAdPaid(
                PWAdRevenue("", 0.0, "")
            )
        }
    }

    /**
     * Inner only so it shares the enclosing instance; each instance serves one ad, or one banner
     * load.
     */
    inner class GamPaidEventListener : OnPaidEventListener {
        /**
         * Completed at most once; a deferred that never completes leaves the wait to end by
         * timeout.
         */
        val paidEventDeferred = CompletableDeferred<AdValue>()

        override fun onPaidEvent(adValue: AdValue) {
            // Paid events that arrive after the wait has ended are dropped. complete() on an
            // already completed deferred has no effect, so only the first value counts.
            paidEventDeferred.complete(adValue)
        }

    }

}
