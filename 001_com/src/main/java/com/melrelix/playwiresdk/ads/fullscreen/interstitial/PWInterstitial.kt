/*
 * Interstitial ad that first tries Playwire Mobile and otherwise falls back to the inherited ad
 * slot loading. loadAd marks the ad Loading, then loadPMAdUnit either starts a Playwire Mobile
 * interstitial load or hands back null, which sends control to loadAdSlot. A loaded Playwire
 * Mobile ad is kept in pmAdUnit with this object as its delegate, so its show, impression and
 * close events reach the listener. show lets the base class judge readiness, then prefers the
 * Playwire Mobile ad over adContent.
 */
package com.melrelix.playwiresdk.ads.fullscreen.interstitial

import android.app.Activity

import com.melrelix.playwiremobile.ads.PMAd
import com.melrelix.playwiremobile.ads.PMAdLoaderBuilder
import com.melrelix.playwiremobile.ads.PMFullScreenAd
import com.melrelix.playwiremobile.ads.PMInterstitialAdDelegate
import com.melrelix.playwiremobile.ads.PMInterstitialAdLoader
import com.melrelix.playwiresdk.PWAdMediatorsProviderInterface
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.AdLoadStatus
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAd
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidator
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface

import java.lang.ref.WeakReference

class PWInterstitial internal constructor(
    activity: Activity,
    adUnitName: String,
    listener: Listener? = null,
    configProvider: PWAdConfigurationProviderInterface,
    mediatorsProvider: PWAdMediatorsProviderInterface,
    adNetworkProvider: PWAdNetworkProviderInterface,
    configurePreconditionValidator: AdPreconditionValidator,
    loadPreconditionValidator: AdPreconditionValidator,
) : PWFullScreenAd(
    activity,
    adUnitName,
    listener,
    PWAdMode.Interstitial,
    configProvider,
    mediatorsProvider,
    adNetworkProvider,
    configurePreconditionValidator,
    loadPreconditionValidator
), PMInterstitialAdDelegate {

    /**
     * Held weakly so the ad does not keep the activity alive; once the activity is collected, show
     * and the Playwire Mobile load path return without doing anything.
     */
    private val weakActivity = WeakReference(activity)

    /**
     * Replaced on each Playwire Mobile load attempt; pmAdUnit holds the ad it delivers until that
     * ad is shown.
     */
    private var pmLoader: PMInterstitialAdLoader? = null
    private var pmAdUnit: PMFullScreenAd? = null

    /**
     * Public constructor that takes its providers from PlaywireSDK and builds the full-screen
     * configure and load validators from the factory.
     */
    constructor(activity: Activity, adUnitName: String, listener: Listener? = null) : this(
        activity,
        adUnitName,
        listener,
        PlaywireSDK.asPWAdUnitConfigurationProviderInterface,
        PlaywireSDK.asPWAdMediatorsProviderInterface,
        PlaywireSDK.asPWAdNetworkProviderInterface,
        AdPreconditionValidatorFactory.create(AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_CONFIGURE),
        AdPreconditionValidatorFactory.create(AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_LOAD),
    )

    override fun loadAd() {
        // Without a configured ad unit, nothing loads and loadStatus stays as it was.
        val adUnit = adUnit ?: return

        loadStatus = AdLoadStatus.Loading

        loadPMAdUnit(adUnit) { pmAd ->
            if (pmAd == null) {
                // A null result means Playwire Mobile was skipped or gave no ad, so the inherited
                // ad slot load takes over.
                loadAdSlot(adUnit)
                return@loadPMAdUnit
            }

            pmAdUnit = pmAd
            // Registering as delegate routes this ad's show, close and impression events to the
            // overrides below.
            pmAdUnit?.delegate = this

            loadStatus = AdLoadStatus.Loaded

            listener?.onFullScreenAdLoaded(ad = this)
        }
    }

    private fun loadPMAdUnit(
        adUnit: PWAdUnit,
        handler: (pwAd: PMFullScreenAd?) -> Unit
    ) {
        val activity = weakActivity.get() ?: return

        // Only a unit served solely by GAM goes through Playwire Mobile; otherwise the handler gets null
        if (!PlaywireSDK.isPlaywireMobileInitialized || fullScreenAdLoader?.adNetworkTypes?.singleOrNull() != PWAdNetworkType.GAM) {
            handler(null)
            return
        }

        pmLoader = PMAdLoaderBuilder(
            adUnitName = adUnit.name
        ).buildInterstitialAdLoader()
        pmLoader?.load(activity, handler)
    }

    fun show() {
        val activity = weakActivity.get() ?: return

        super.show(
            {
                // Readiness check given to the base show: either fallback adContent or a Playwire
                // Mobile ad must exist.
                adContent != null || pmAdUnit != null
            }
        ) {
            // Preference order: the Playwire Mobile ad when pmAdUnit is set, else adContent
            // through fullScreenAdLoader, and the listener hears of a failed show only when
            // neither exists.
            pmAdUnit?.show(activity)
                ?: adContent?.also {
                    fullScreenAdLoader?.showAd(activity, it)
                }
                ?: listener?.onFullScreenAdFailedToShowFullScreenContent(ad = this)
        }
    }


    override fun fullScreenAdClosed(fullScreen: PMFullScreenAd) {
        listener?.onFullScreenAdDismissedFullScreenContent(ad = this)
    }

    override fun fullScreenAdShowed(fullScreen: PMFullScreenAd) {
        // Drops the shown Playwire Mobile ad; it is only set again by the next successful load.
        pmAdUnit = null
        listener?.onFullScreenAdShowedFullScreenContent(ad = this)
    }

    override fun adImpressed(ad: PMAd) {
        listener?.onFullScreenAdImpression(ad = this)
    }

    /**
     * Clicks are not passed on to the listener.
     */
    override fun adClicked(ad: PMAd) {}
}
