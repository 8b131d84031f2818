/*
 * Builds a rewarded fullscreen ad by passing PWAdMode.Rewarded and its dependencies to
 * PWFullScreenAd, then shows the loaded content through the inherited fullscreen loader. The
 * public constructor fills in the SDK-wide providers, the FULLSCREEN_CONFIGURE and FULLSCREEN_LOAD
 * validators, a new analytics slot manager and the shared analytics logger, while the internal one
 * lets each be injected. The activity is held only weakly here, and show reads it at call time.
 */
package com.melrelix.playwiresdk.ads.fullscreen.rewarded

import android.app.Activity
import com.melrelix.playwiresdk.PWAdMediatorsProviderInterface
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAd
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidator
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManager
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManagerImpl
import com.melrelix.playwiresdk.analytics.AnalyticsLogger
import com.melrelix.playwiresdk.analytics.AnalyticsLoggerImpl
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import com.melrelix.playwiresdk.security.AdBlocker
import com.melrelix.playwiresdk.security.AdBlockerImpl
import java.lang.ref.WeakReference

/**
 * Represents a rewarded fullscreen ad.
 *
 * Provide the activity, ad-unit name, and a [Listener] to the [PWRewarded] constructor to receive ad-events.
 */
class PWRewarded internal constructor(
    activity: Activity, adUnitName: String,
    listener: Listener? = null,
    configProvider: PWAdConfigurationProviderInterface,
    mediatorsProvider: PWAdMediatorsProviderInterface,
    adNetworkProvider: PWAdNetworkProviderInterface,
    configurePreconditionValidator: AdPreconditionValidator,
    loadPreconditionValidator: AdPreconditionValidator,
    analyticsManager: AnalyticsAdSlotManager,
    analyticsLogger: AnalyticsLogger,
    adBlocker: AdBlocker = AdBlockerImpl()
) :
    PWFullScreenAd(
        activity, adUnitName, listener, PWAdMode.Rewarded, configProvider, mediatorsProvider, adNetworkProvider,
        configurePreconditionValidator, loadPreconditionValidator, analyticsManager, analyticsLogger, adBlocker
    ) {
    /**
     * This reference does not keep the activity from being garbage collected, so show must handle
     * it coming back null.
     */
    private val weakActivity: WeakReference<Activity> = WeakReference(activity)
    /**
     * Public entry point: everything except activity, name and listener comes from PlaywireSDK or
     * the factory, and adBlocker takes its default AdBlockerImpl.
     */
    constructor(
        activity: Activity,
        adUnitName: String,
        listener: Listener? = null
    ) : this(
        activity,
        adUnitName,
        listener,
        PlaywireSDK.asPWAdUnitConfigurationProviderInterface,
        PlaywireSDK.asPWAdMediatorsProviderInterface,
        PlaywireSDK.asPWAdNetworkProviderInterface,
        AdPreconditionValidatorFactory.create(AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_CONFIGURE),
        AdPreconditionValidatorFactory.create(AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_LOAD),
        AnalyticsAdSlotManagerImpl(),
        AnalyticsLoggerImpl.shared
    )
    /**
     * Shows the loaded ad.
     *
     * Does nothing if the activity is no longer available.
     */
    fun show() {
        // Returns without calling the base show or notifying the listener when the activity has
        // been collected.
        val activity = this.weakActivity.get() ?: return
        // The first lambda tells the base class whether content is present; the second is the
        // action that displays it.
        super.show({ this.adContent != null }) {
            // adContent is read again inside the action rather than captured, so a null content or
            // a null fullScreenAdLoader turns the action into a no-op.
            this.adContent?.let { ad ->
                fullScreenAdLoader?.showAd(activity, ad)
            }
        }
    }
}
