/*
 * Rewarded ad that keeps the base full-screen loading unchanged and adds only a show method. Its
 * public constructor takes its providers from PlaywireSDK and gets factory-built full-screen
 * validators. It passes PWAdMode.Rewarded to the base class and holds the activity through a weak
 * reference.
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
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface

import java.lang.ref.WeakReference

class PWRewarded internal constructor(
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
    PWAdMode.Rewarded,
    configProvider,
    mediatorsProvider,
    adNetworkProvider,
    configurePreconditionValidator,
    loadPreconditionValidator
) {

    /**
     * If the activity has been collected, show returns without doing anything.
     */
    private val weakActivity = WeakReference(activity)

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

    fun show() {
        val activity = weakActivity.get() ?: return

        super.show(
            {
                // Readiness depends only on adContent, because this ad type has no Playwire Mobile
                // path.
                adContent != null
            }
        ) {
            // With no adContent the block does nothing, and unlike the interstitial no failure
            // callback is sent.
            adContent?.also {
                // The base class's fullScreenAdLoader shows the content in the activity; if that
                // loader is null, nothing is shown.
                fullScreenAdLoader?.showAd(activity, it)
            }
        }
    }

}
