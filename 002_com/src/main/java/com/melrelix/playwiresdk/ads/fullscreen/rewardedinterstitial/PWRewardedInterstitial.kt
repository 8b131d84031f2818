/*
 * Rewarded interstitial ad that fixes the PWFullScreenAd mode to RewardedInterstitial and passes
 * everything else to the base class. The internal constructor takes every dependency directly. The
 * public constructor fills them from the SDK's shared providers, builds fresh configure and load
 * validators, creates a new analytics slot manager and uses the shared analytics logger. show only
 * asks the base class to display once ad content exists, using the stored activity.
 */
package com.melrelix.playwiresdk.ads.fullscreen.rewardedinterstitial

import android.app.Activity
import com.melrelix.playwiresdk.PWAdMediatorsProviderInterface
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAd
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidator
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_CONFIGURE
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_LOAD
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManager
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManagerImpl
import com.melrelix.playwiresdk.analytics.AnalyticsLogger
import com.melrelix.playwiresdk.analytics.AnalyticsLoggerImpl
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import java.lang.ref.WeakReference

class PWRewardedInterstitial internal constructor(
    activity: Activity,
    adUnitName: String,
    listener: PWFullScreenAd.Listener? = null,
    configProvider: PWAdConfigurationProviderInterface,
    mediatorsProvider: PWAdMediatorsProviderInterface,
    adNetworkProvider: PWAdNetworkProviderInterface,
    configurePreconditionValidator: AdPreconditionValidator,
    loadPreconditionValidator: AdPreconditionValidator,
    analyticsManager: AnalyticsAdSlotManager,
    analyticsLogger: AnalyticsLogger
) : PWFullScreenAd(
    activity,
    adUnitName,
    listener,
    PWAdMode.RewardedInterstitial,
    configProvider,
    mediatorsProvider,
    adNetworkProvider,
    configurePreconditionValidator,
    loadPreconditionValidator,
    analyticsManager,
    analyticsLogger
) {
    /**
     * Each instance built this way gets its own AnalyticsAdSlotManagerImpl, while all of them
     * share AnalyticsLoggerImpl.shared.
     */
    constructor(activity: Activity, adUnitName: String, listener: Listener? = null) :
            this(
                activity,
                adUnitName,
                listener,
                PlaywireSDK.asPWAdUnitConfigurationProviderInterface,
                PlaywireSDK.asPWAdMediatorsProviderInterface,
                PlaywireSDK.asPWAdNetworkProviderInterface,
                AdPreconditionValidatorFactory.create(FULLSCREEN_CONFIGURE),
                AdPreconditionValidatorFactory.create(FULLSCREEN_LOAD),
                AnalyticsAdSlotManagerImpl(),
                AnalyticsLoggerImpl.shared
            )

    /**
     * Holding the activity weakly means this ad does not keep a destroyed activity in memory.
     */
    private val weakActivity = WeakReference(activity)

    fun show() {
        // If the activity has already been collected, show returns without telling the base class
        // or the listener.
        val activity = weakActivity.get() ?: return
        // The first lambda reports whether content is loaded, and the second performs the actual
        // display.
        super.show({ adContent != null }) {
            // adContent is read again inside the block, and nothing is shown if either it or
            // fullScreenAdLoader is null.
            adContent?.let { adContent ->
                fullScreenAdLoader?.showAd(activity, adContent)
            }
        }
    }
}
