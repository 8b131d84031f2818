/*
 * Shows an app-open full-screen ad and records when each load was requested, so that stale content
 * can be found at show time. show(activity) keeps the activity weakly. show() hands the parent a
 * content check and showAdContent, which uses the stored activity or the tracked one. Expired
 * content is either shown anyway or, with autoReloadOnExpiration, reloaded; the one-shot
 * showNextAdImmediately flag then makes handleAdLoaded show it. isAdContentPresented is set by the
 * showed callback and cleared on dismissal or show failure, and it blocks repeat shows in between.
 */
package com.melrelix.playwiresdk.ads.fullscreen.appopen

import android.app.Activity
import android.app.Application
import com.melrelix.playwiresdk.Constants
import com.melrelix.playwiresdk.PWAdMediatorsProviderInterface
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAd
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidator
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManager
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManagerImpl
import com.melrelix.playwiresdk.analytics.AnalyticsLogger
import com.melrelix.playwiresdk.analytics.AnalyticsLoggerImpl
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.warning
import com.melrelix.playwiresdk.misc.CurrentActivityTracker
import com.melrelix.playwiresdk.security.AdBlocker
import com.melrelix.playwiresdk.security.AdBlockerImpl
import java.lang.ref.WeakReference

/**
 * The internal constructor takes every collaborator so they can be injected; the public one below
 * fills them from the PlaywireSDK singletons and the validator factory.
 */
class PWAppOpenAd internal constructor(
    application: Application,
    adUnitName: String,
    listener: Listener? = null,
    configProvider: PWAdConfigurationProviderInterface,
    mediatorsProvider: PWAdMediatorsProviderInterface,
    adNetworkProvider: PWAdNetworkProviderInterface,
    configurePreconditionValidator: AdPreconditionValidator,
    loadPreconditionValidator: AdPreconditionValidator,
    analyticsManager: AnalyticsAdSlotManager,
    analyticsLogger: AnalyticsLogger,
    adBlocker: AdBlocker = AdBlockerImpl(),
) : PWFullScreenAd(
    context = application.baseContext,
    adUnitName = adUnitName,
    listener = listener,
    mode = PWAdMode.AppOpenAd,
    configProvider = configProvider,
    mediatorsProvider = mediatorsProvider,
    adNetworkProvider = adNetworkProvider,
    configurePreconditionValidator = configurePreconditionValidator,
    loadPreconditionValidator = loadPreconditionValidator,
    analyticsManager = analyticsManager,
    analyticsLogger = analyticsLogger,
    adBlocker = adBlocker,
) {
    // region public constructor
    constructor(
        application: Application,
        adUnitName: String,
        listener: Listener? = null,
    ) : this(
        application = application,
        adUnitName = adUnitName,
        listener = listener,
        configProvider = PlaywireSDK.asPWAdUnitConfigurationProviderInterface,
        mediatorsProvider = PlaywireSDK.asPWAdMediatorsProviderInterface,
        adNetworkProvider = PlaywireSDK.asPWAdNetworkProviderInterface,
        configurePreconditionValidator = AdPreconditionValidatorFactory.create(AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_CONFIGURE),
        loadPreconditionValidator = AdPreconditionValidatorFactory.create(AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_LOAD),
        analyticsManager = AnalyticsAdSlotManagerImpl(),
        analyticsLogger = AnalyticsLoggerImpl.shared,
    )
    // endregion

    // region public variables
    var autoReloadOnExpiration: Boolean = false
    // endregion

    // region internal variables
    internal var currentActivity: WeakReference<Activity>? = null
    /**
     * Null until the first loadAd; isAdContentExpired treats null as expired.
     */
    internal var loadRequestTimestamp: Long? = null
    internal var isAdContentPresented: Boolean = false
    // endregion

    // region private variables
    private var showNextAdImmediately: Boolean = false
    // endregion

    // region PWAd methods
    override fun loadAd() {
        // The time is stamped before the parent starts loading, so expiry is measured from the
        // request and every reload restarts the clock.
        loadRequestTimestamp = System.currentTimeMillis()
        super.loadAd()
    }

    /**
     * Description: method is called when the ad content is loaded.
     */
    override fun handleAdLoaded(ad: PWAd) {
        super.handleAdLoaded(ad)

        // Set only when showAdContent found expired content and reloaded it; the new timestamp
        // means this show presents the fresh content instead of reloading again.
        if (showNextAdImmediately) {
            show()
        }
        // Cleared after use, so a later ordinary load does not show on its own.
        showNextAdImmediately = false
    }

    override fun handleAdLoadFailed(error: PWAdError) {
        super.handleAdLoadFailed(error)

        // A failed reload drops the pending show, so a later successful load does not appear
        // unrequested.
        showNextAdImmediately = false
    }
    // endregion

    // region PWFullScreenAd methods
    override fun handleFullScreenAdShowed() {
        super.handleFullScreenAdShowed()

        isAdContentPresented = true
    }

    override fun handleFullScreenAdDismissed() {
        super.handleFullScreenAdDismissed()

        isAdContentPresented = false
    }

    override fun handleFullScreenAdShowFailed(error: PWAdError) {
        super.handleFullScreenAdShowFailed(error)

        isAdContentPresented = false
    }
    // endregion

    // region show methods
    fun show(activity: Activity) {
        // Held weakly so the ad does not keep the activity alive; the reference stays stored and
        // later show() calls reuse it.
        currentActivity = WeakReference(activity)
        this.show()
    }

    fun show() {
        if (isAdContentPresented) {
            return
        }
        // The parent gets a readiness check that content exists, plus the action that presents it.
        super.show({ this.adContent != null}, { showAdContent() })
    }

    private fun showAdContent() {
        val adContent = adContent ?: return
        // An explicitly passed activity is used first, then the tracked current activity; with
        // neither, nothing is shown.
        val currentActivity = currentActivity?.get() ?: CurrentActivityTracker.activity ?: return

        if (!isAdContentExpired()) {
            fullScreenAdLoader?.showAd(currentActivity, adContent)
            return
        }

        LoggerImpl.shared.warning("adLoad", "ad loaded, but may not earn revenue", logContext + mapOf(
                "autoReloadOnExpiration" to autoReloadOnExpiration
            )
        )

        // The flag makes handleAdLoaded call show() once the reload finishes, so the ad still
        // appears, only later.
        if (autoReloadOnExpiration) {
            showNextAdImmediately = true
            this.loadAd()
        } else {
            fullScreenAdLoader?.showAd(currentActivity, adContent)
        }
    }
    // endregion

    // region internal methods
    internal fun isAdContentExpired(): Boolean {
        val currentTimestamp = System.currentTimeMillis()
        // A missing timestamp means loadAd never ran; it counts as expired and is logged as an
        // error.
        val requestTimestamp = conditionRequestTimestamp() ?: return true
        // content counts as expired four hours after the load request
        val interval = currentTimestamp - requestTimestamp
        val millisecondsInHour = 3600000
        // The comparison is strict: with a 4-hour limit, 14,400,000 ms after the request is still
        // fresh and 14,400,001 ms is expired.
        return interval > Constants.AppOpenAdExpirationTimeInHours * millisecondsInHour
    }
    // endregion

    // region private methods
    private fun conditionRequestTimestamp(): Long? {
        if (loadRequestTimestamp == null) {
            LoggerImpl.shared.error("adLoad", "ad not loaded, can't be shown", logContext)
        }
        return loadRequestTimestamp
    }
    // endregion
}
