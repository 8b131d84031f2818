/*
 * Adapts Google Mobile Ads (Ad Manager) to the PWAdNetwork contract for banner, interstitial,
 * rewarded, rewarded interstitial and app open ads. Banners go through createAdView, loadAdView
 * and GAMAdListener. Full-screen ads are built in the load callbacks, passed to listener as PWAd
 * objects and later handed back to showFullScreenAd. All ads share one paid-event listener, which
 * reports through paidEventDeferred; launchAdPaidTimeout replaces that field after each banner
 * load and each full-screen show.
 */
package com.melrelix.playwiresdk

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

import com.google.android.gms.ads.AdError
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
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.PWError
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult
import com.melrelix.playwiresdk.ads.preconditions.GamIdMatchAdPrecondition
import com.melrelix.playwiresdk.ads.view.nativead.GoogleNativeRenderer
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeView
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewLoader

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class PWAdNetwork_GAM : PWAdNetwork {
    override val type = PWAdNetworkType.GAM
    /**
     * GAMAdListener reads this on each banner load; while it is null, no resizing happens.
     */
    override var sizeManager: PWAdNetwork.AdSizeManager? = null
    /**
     * This is read when each callback fires, not captured, so replacing it redirects events from
     * ads already loaded; show, dismiss, show-failed and reward events need it to implement
     * FullScreenAdListener.
     */
    override var listener: PWAdNetwork.AdListener? = null

    override suspend fun initialize(context: Context, config: PWConfig) {
        // Check that the GAM app id matches
        val match = GamIdMatchAdPrecondition(context, config).check(Unit)
        // On failure the method returns at once without calling MobileAds.initialize; the failure
        // is reported only through a gamInit event carrying the precondition's error data.
        when (match) {
            is AdPreconditionResult.Failure -> {
                PWNotifier.notifyEvent("gamInit", true, null, match.errorData)
                return
            }
            is AdPreconditionResult.Success -> { /* Continue with initialization */ }
        }

        // Suspends until GamInitListener resumes the continuation, so initialize returns only
        // after onInitializationComplete fires.
        suspendCoroutine { continuation ->
            MobileAds.initialize(context, GamInitListener(continuation))
        }
    }

    override fun createAdView(context: Context, adUnit: PWAdUnit): ViewGroup? {
        // A null size list means this unit is not a usable banner, so no view is created.
        val adSizes = getValidAdSizes(adUnit) ?: return null

        val adView = AdManagerAdView(context).apply {
            adUnitId = adUnit.gadUnitId
            adListener = createGAMAdListener(this)
            onPaidEventListener = gamPaidEventListener
            setAdSizes(*adSizes.toTypedArray())
        }
        return adView
    }

    /**
     * Returns null for any mode other than Banner and for a null or empty gadSizes; for example,
     * gadSizes of 320x50 and 300x250 become two AdSize values, and the view may serve either one.
     */
    private fun getValidAdSizes(adUnit: PWAdUnit): List<AdSize>? {
        if (adUnit.mode != PWAdMode.Banner) { return null }

        return adUnit.gadSizes?.takeIf { it.isNotEmpty() }?.map {
            AdSize(it.width, it.height)
        }
    }

    override fun loadAdView(adView: ViewGroup, extras: Map<String, Any?>?) {
        // Views that are not Mobile Ads ad views are ignored, so the caller receives neither a
        // load nor a failure callback.
        if (adView !is BaseAdView) { return }
        // A builder passed under the GAMAdRequestBuilder extras key is used with any targeting
        // already set on it; a missing key, or a value of another type, falls back to an empty
        // builder.
        val gamRequest = extras?.get("GAMAdRequestBuilder") as? AdManagerAdRequest.Builder ?:
                         AdManagerAdRequest.Builder()
        adView.loadAd(gamRequest.build())
    }

    override fun destroyAdView(adView: ViewGroup) {
        if (adView !is BaseAdView) { return }
        adView.destroy()
    }

    /**
     * Full-screen ads are created inside the load callbacks instead, so this returns null.
     */
    override fun createFullScreenAd(adUnit: PWAdUnit): PWAd? {
        return null
    }

    override fun loadFullScreenAd(context: Context, adUnit: PWAdUnit, ad: PWAd?, extras: Map<String, Any?>?) {
        val gamRequest = extras?.get("GAMAdRequestBuilder") as? AdManagerAdRequest.Builder ?:
                         AdManagerAdRequest.Builder()
        // Each branch loads asynchronously and reports through listener; modes without a branch,
        // Banner among them, load nothing and report nothing.
        when(adUnit.mode) {
            PWAdMode.Interstitial -> loadInterstitialAd(context, adUnit.gadUnitId, gamRequest.build())
            PWAdMode.Rewarded -> loadRewardedAd(context, adUnit.gadUnitId, gamRequest.build())
            PWAdMode.RewardedInterstitial -> loadRewardedInterstitialAd(context, adUnit.gadUnitId, gamRequest.build())
            PWAdMode.AppOpenAd -> loadAppOpenAd(context, adUnit.gadUnitId, gamRequest.build())
            else -> { return }
        }
        return
    }

    override fun showFullScreenAd(activity: Activity, ad: PWAd) {
        // Reward type and amount reach listener only if it implements FullScreenAdListener.
        val gamUserEarnedRewardListener = OnUserEarnedRewardListener {
            (listener as? PWAdNetwork.FullScreenAdListener)?.onFullScreenAdRewarded(
                rewardType = it.type,
                rewardAmount = it.amount)
        }

        // An adObject of any other type is ignored, with no show-failed callback. A full-screen ad
        // is paid for when shown, which may be long after its load, so its paid wait starts here.
        when(val gamAd = ad.adObject) {
            is AdManagerInterstitialAd -> { launchAdPaidTimeout(gamAd.responseInfo); gamAd.show(activity) }
            is RewardedAd -> { launchAdPaidTimeout(gamAd.responseInfo); gamAd.show(activity, gamUserEarnedRewardListener) }
            is RewardedInterstitialAd -> { launchAdPaidTimeout(gamAd.responseInfo); gamAd.show(activity, gamUserEarnedRewardListener) }
            is AppOpenAd -> { launchAdPaidTimeout(gamAd.responseInfo); gamAd.show(activity) }
        }
    }

    override fun destroyFullScreenAd(ad: PWAd) {
        // Nothing to do here
    }

    /**
     * All four load helpers follow one pattern: on success they attach the shared content callback
     * and paid listener before notifying, so the events of a later show are routed; on failure
     * they pass only the error message.
     */
    private fun loadInterstitialAd(context: Context, adUnit: String, adRequest: AdManagerAdRequest)  {
        AdManagerInterstitialAd.load(context, adUnit, adRequest, object : AdManagerInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                ad.fullScreenContentCallback = gamFullScreenContentCallback
                ad.onPaidEventListener = gamPaidEventListener
                listener?.onAdLoaded(PWAd(PWAdNetworkType.GAM, ad, null))
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                listener?.onAdLoadFailed(PWError(adError.message))
            }
        })
    }

    private fun loadRewardedAd(context: Context, adUnit: String, adRequest: AdManagerAdRequest) {
        RewardedAd.load(context, adUnit, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                ad.fullScreenContentCallback = gamFullScreenContentCallback
                ad.onPaidEventListener = gamPaidEventListener
                listener?.onAdLoaded(PWAd(PWAdNetworkType.GAM, ad, null))
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                listener?.onAdLoadFailed(PWError(adError.message))
            }
        })
    }

    private fun loadRewardedInterstitialAd(context: Context, adUnit: String, adRequest: AdManagerAdRequest) {
        RewardedInterstitialAd.load(context, adUnit, adRequest, object : RewardedInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                ad.fullScreenContentCallback = gamFullScreenContentCallback
                ad.onPaidEventListener = gamPaidEventListener
                listener?.onAdLoaded(PWAd(PWAdNetworkType.GAM, ad, null))
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                listener?.onAdLoadFailed(PWError(adError.message))
            }
        })
    }

    private fun loadAppOpenAd(context: Context, adUnit: String, adRequest: AdManagerAdRequest) {
        AppOpenAd.load(context, adUnit, adRequest, object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                ad.fullScreenContentCallback = gamFullScreenContentCallback
                ad.onPaidEventListener = gamPaidEventListener
                listener?.onAdLoaded(PWAd(PWAdNetworkType.GAM, ad, null))
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                listener?.onAdLoadFailed(PWError(adError.message))
            }
        })
    }

    private fun createGAMAdListener(adView: AdManagerAdView) = GAMAdListener(adView, this)

    /**
     * Native loading is left to the view, which gets a loader, a renderer and lambdas for the unit
     * id, a request built from a bid, and the listener.
     */
    override fun configureNativeView(nativeView: PWNativeView, adUnit: PWAdUnit) {
        nativeView.configureNativeImplementation(PWNativeViewLoader(), GoogleNativeRenderer())
        nativeView.configureNativeLoad(
            { adUnit -> adUnit.gadUnitId },
            { bid -> nativeView.buildGAMRequest(bid) },
            { nativeView.buildGAMListener() },
        )
    }

    // -- Paid event listener --

    internal var paidEventDeferred: CompletableDeferred<AdValue>? = null

    /**
     * Completes whichever deferred is current when a paid value arrives; if no wait is running,
     * the value is dropped, and a second value for an already completed deferred is ignored.
     */
    private val gamPaidEventListener = OnPaidEventListener { adValue ->
        paidEventDeferred?.complete(adValue)
    }

    /**
     * Waits up to 5000 ms for a paid event after each banner load and each full-screen show. There
     * is always exactly one onAdPaid call per invocation. Each wait awaits its own deferred, and
     * clears the field only while it still holds that deferred, so a wait that ends never drops
     * the paid event of a wait started after it.
     */
    internal fun launchAdPaidTimeout(responseInfo: ResponseInfo?) = launch {
        val gamPaidEventDeferred = CompletableDeferred<AdValue>().also { paidEventDeferred = it }
        // Example: a paid event 1200 ms after the wait starts yields its AdValue; if none arrives
        // within 5000 ms, the result is null and is reported as 0.0 revenue.
        val gamAdValue = withTimeoutOrNull(5000) { gamPaidEventDeferred.await() }
        // Example: a banner wait D1 starts at 0 s and a show wait D2 at 1 s; a paid event at 2 s
        // completes D2, and when D1 times out at 5 s the field still holds D2, so it is kept.
        if (paidEventDeferred === gamPaidEventDeferred) paidEventDeferred = null

        // Revenue is reported from real values only when both are present: the source name comes
        // from the response, and the amount and currency come from the paid value.
        val loadedAdapterResponseInfo = responseInfo?.loadedAdapterResponseInfo
        if (loadedAdapterResponseInfo == null || gamAdValue == null) {
            // A missing response info or a timed-out wait still produces this single call, with
            // 0.0 revenue.
            listener?.onAdPaid(PWAdRevenue("", 0.0, ""))
        } else {
            listener?.onAdPaid(
                PWAdRevenue(
                    adSource = loadedAdapterResponseInfo.adSourceName,
                    adRevenue = gamAdValue.getRevenue(),
                    currencyCode = gamAdValue.currencyCode,
                ),
            )
        }
    }

    /**
     * One callback is shared by every full-screen ad, so its events carry no ad identity; click
     * and impression go to any listener.
     */
    private val gamFullScreenContentCallback = object : FullScreenContentCallback() {
        // Recomputed on every access, so it follows any change to listener.
        private val fullScreenAdListener: PWAdNetwork.FullScreenAdListener?
            get() = listener as? PWAdNetwork.FullScreenAdListener

        override fun onAdClicked() {
            listener?.onAdClicked()
        }

        override fun onAdShowedFullScreenContent() {
            fullScreenAdListener?.onFullScreenAdShowed()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            fullScreenAdListener?.onFullScreenAdShowFailed(PWError(adError.message))
        }

        override fun onAdDismissedFullScreenContent() {
            fullScreenAdListener?.onFullScreenAdDismissed()
        }

        override fun onAdImpression() {
            listener?.onAdImpression()
        }
    }
}
