/*
 * Sets up a rewarded-interstitial full-screen ad by passing the activity, unit name, listener,
 * providers and validators to PWFullScreenAd with the RewardedInterstitial mode. The secondary
 * constructor takes the providers from PlaywireSDK and builds the configure and load validators
 * through AdPreconditionValidatorFactory using the full-screen validation types. show hands the
 * base class two lambdas: a readiness check on the loaded content and an action that passes that
 * content to the loader together with the activity.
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
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import java.lang.ref.WeakReference

class PWRewardedInterstitial(
    activity: Activity,
    adUnitName: String,
    listener: Listener? = null,
    configProvider: PWAdConfigurationProviderInterface,
    mediatorsProvider: PWAdMediatorsProviderInterface,
    adNetworkProvider: PWAdNetworkProviderInterface,
    configurePreconditionValidator: AdPreconditionValidator,
    loadPreconditionValidator: AdPreconditionValidator
) : PWFullScreenAd(
    activity,
    adUnitName,
    listener,
    PWAdMode.RewardedInterstitial,
    configProvider,
    mediatorsProvider,
    adNetworkProvider,
    configurePreconditionValidator,
    loadPreconditionValidator
) {
    /**
     * A weak reference, so show returns without calling the base class once the activity has been
     * garbage-collected.
     */
    private val weakActivity = WeakReference(activity)

    /**
     * Each call makes new validator instances, because create builds a fresh validator every time.
     */
    constructor(
        activity: Activity, adUnitName: String, listener: Listener? = null
    ) : this(
        activity = activity,
        adUnitName = adUnitName,
        listener = listener,
        configProvider = PlaywireSDK.asPWAdUnitConfigurationProviderInterface,
        mediatorsProvider = PlaywireSDK.asPWAdMediatorsProviderInterface,
        adNetworkProvider = PlaywireSDK.asPWAdNetworkProviderInterface,
        configurePreconditionValidator = AdPreconditionValidatorFactory.create(
            AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_CONFIGURE
        ),
        loadPreconditionValidator = AdPreconditionValidatorFactory.create(
            AdPreconditionValidatorFactory.ValidationType.FULLSCREEN_LOAD
        )
    )

    fun show() {
        weakActivity.get()?.let { activity ->
            super.show({adContent != null}, {
                adContent?.let {
                    fullScreenAdLoader?.showAd(activity, it)
                }
            })
        }
    }
}
