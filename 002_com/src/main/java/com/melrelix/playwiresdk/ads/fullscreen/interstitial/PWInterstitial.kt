/*
 * Serves an interstitial for a named ad unit from one of two sources: a PM ad from
 * PMInterstitialAdLoader, or the ad-slot path inherited from PWFullScreenAd. loadAd tries the PM
 * source first and falls back to loadAdSlot when the ad is null, and show prefers the PM ad over
 * adContent. While a PM ad is held, this object is its delegate and passes each event on to the
 * listener as itself.
 */
package com.melrelix.playwiresdk.ads.fullscreen.interstitial

import android.app.Activity
import com.melrelix.playwiresdk.PWAdMediatorsProviderInterface
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.AdLoadStatus
import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.fullscreen.PMFullScreenAd
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAd
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidator
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory.ValidationType
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManager
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManagerImpl
import com.melrelix.playwiresdk.analytics.AnalyticsLogger
import com.melrelix.playwiresdk.analytics.AnalyticsLoggerImpl
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import com.melrelix.playwiresdk.loader.PMInterstitialAdLoader
import com.melrelix.playwiresdk.loader.PWAdLoaderBuilder
import com.melrelix.playwiresdk.security.AdBlocker
import com.melrelix.playwiresdk.security.AdBlockerImpl
import java.lang.ref.WeakReference

class PWInterstitial internal constructor(
    activity: Activity,
    adUnitName: String,
    listener: PWFullScreenAd.Listener? = null,
    configProvider: PWAdConfigurationProviderInterface,
    mediatorsProvider: PWAdMediatorsProviderInterface,
    adNetworkProvider: PWAdNetworkProviderInterface,
    configurePreconditionValidator: AdPreconditionValidator,
    loadPreconditionValidator: AdPreconditionValidator,
    analyticsManager: AnalyticsAdSlotManager,
    analyticsLogger: AnalyticsLogger,
    adBlocker: AdBlocker = AdBlockerImpl(),
): PWFullScreenAd(
    activity, adUnitName, listener, PWAdMode.Interstitial, configProvider, mediatorsProvider, adNetworkProvider,
    configurePreconditionValidator, loadPreconditionValidator, analyticsManager, analyticsLogger, adBlocker,
), PWInterstitialAdDelegate {

    /**
     * Public entry point that takes the SDK-wide providers from PlaywireSDK, fresh configure and
     * load validators, a new analytics slot manager and the shared analytics logger.
     */
    constructor(
        activity: Activity,
        adUnitName: String,
        listener: PWFullScreenAd.Listener? = null,
    ) : this(
        activity, adUnitName, listener,
        PlaywireSDK.asPWAdUnitConfigurationProviderInterface,
        PlaywireSDK.asPWAdMediatorsProviderInterface,
        PlaywireSDK.asPWAdNetworkProviderInterface,
        AdPreconditionValidatorFactory.create(ValidationType.FULLSCREEN_CONFIGURE),
        AdPreconditionValidatorFactory.create(ValidationType.FULLSCREEN_LOAD),
        AnalyticsAdSlotManagerImpl(),
        AnalyticsLoggerImpl.shared
    )

    /**
     * Held weakly so this object does not keep the activity alive; loadPMAdUnit and show return
     * quietly once it has been collected.
     */
    private val weakActivity: WeakReference<Activity> = WeakReference(activity)

    private var pmLoader: PMInterstitialAdLoader? = null
    /**
     * Set only when the PM path returns an ad, and cleared once that ad is shown; while set, show
     * uses it instead of adContent.
     */
    private var pmAdUnit: PMFullScreenAd? = null

    override fun loadAd() {
        // With no adUnit nothing happens and loadStatus is left unchanged.
        adUnit?.let { adUnit ->
            loadStatus = AdLoadStatus.Loading
            loadPMAdUnit(adUnit) { ad ->
                if (ad == null) {
                    // A null ad, whether from the non-GAM branch or from the PM loader, falls back
                    // to the inherited slot loading.
                    loadAdSlot(adUnit)
                } else {
                    pmAdUnit = ad
                    // Registering as delegate routes the PM ad's shown, closed, impression and
                    // click events through the overrides below.
                    pmAdUnit?.delegate = this
                    loadStatus = AdLoadStatus.Loaded
                    listener?.onFullScreenAdLoaded(this)
                }
            }
        }
    }

    private fun loadPMAdUnit(adUnit: PWAdUnit, handler: (PMFullScreenAd?) -> Unit) {
        // If the activity is gone, this returns without calling handler, so neither the PM ad nor
        // the slot fallback gets loaded.
        val activity  = weakActivity.get() ?: return

        // Only a single GAM network goes through the PM loader; otherwise the handler gets null
        val networkType = if (PlaywireSDK.isPlaywireMobileInitialized && fullScreenAdLoader?.adNetworkTypes?.singleOrNull() == PWAdNetworkType.GAM) fullScreenAdLoader?.adNetworkTypes?.singleOrNull() else null
        if (networkType == PWAdNetworkType.GAM) {
            pmLoader = PWAdLoaderBuilder(adUnit.name)
                .buildInterstitialAdLoader()
            pmLoader?.load(activity, handler)
        } else {
            handler(null)
        }
    }

    fun show() {
        val activity  = weakActivity.get() ?: return

        // The first lambda, passed to the base show, reports whether any ad is ready, and the
        // second performs the presentation.
        super.show({
            adContent != null || pmAdUnit != null
        }, {
            // The PM ad comes first, then adContent through the loader; if fullScreenAdLoader is
            // null the run block yields null and the display-error branch reports the failure.
            pmAdUnit?.let {
                it.show(activity)
            } ?: adContent?.run {
                fullScreenAdLoader?.showAd(activity, this)
            } ?: run {
                listener?.onFullScreenAdFailedToShowFullScreenContent(
                    this@PWInterstitial,
                    PWAdError(PWAdErrorCode.DISPLAY_ERROR),
                )
            }
        })
    }

    override fun fullScreenAdClosed(fullScreen: PMFullScreenAd) {
       listener?.onFullScreenAdDismissedFullScreenContent(this@PWInterstitial)
    }

    override fun fullScreenAdShowed(fullScreen: PMFullScreenAd) {
        // Cleared once shown, so the same PM ad cannot be presented twice.
        pmAdUnit = null
        listener?.onFullScreenAdShowedFullScreenContent(this@PWInterstitial)
    }

    override fun adImpressed(ad: PMAd) {
        listener?.onFullScreenAdImpression(this@PWInterstitial)
    }

    override fun adClicked(ad: PMAd) {
        listener?.onFullScreenAdClick(this@PWInterstitial)
    }

}
