package com.melrelix.playwiresdk.init

import android.app.Activity
import com.melrelix.playwiremobile.PlaywireMobileAds
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.PlaywireSDK
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * initialize first runs each available ad network's initialize synchronously, in provider order,
 * then suspends until PlaywireMobileAds calls back. An exception from an ad network skips the
 * Playwire Mobile step. If the callback never fires, initialize never returns. A second callback
 * makes resume throw IllegalStateException.
 */
class SDKInitializer {

    /**
     * Indicates whether the Playwire Mobile SDK has been successfully initialized.
     */
    var isPlaywireMobileInitialized: Boolean = false
        /**
         * Written only by initialize, so it stays false until that call completes and also stays
         * false when Playwire Mobile reports failure.
         */
        private set

    /**
     * Initializes the ad networks of the Playwire SDK with the provided configurations, and the
     * Playwire Mobile SDK asynchronously.
     *
     * @param publisherId - The publisher ID used for initializing the Playwire Mobile SDK.
     * @param appId - The app ID used for initializing the Playwire Mobile SDK.
     * @param config - The PW configuration used for initializing ad networks.
     * @param activity - The activity context required for initializing the Playwire Mobile SDK.
     */
    suspend fun initialize(
        publisherId: String,
        appId: String,
        config: PWConfig,
        activity: Activity
    ) {
        // Initialize ad networks with the provided configurations
        PlaywireSDK.asPWAdNetworkProviderInterface.availableAdNetworks.forEach { adNetwork ->
            adNetwork.initialize(activity, config)
        }

        // Initialize Playwire Mobile SDK asynchronously
        isPlaywireMobileInitialized = initializePlaywireMobile(publisherId, appId, activity)
    }

    /**
     * Initializes Playwire Mobile SDK with the provided publisher ID, app ID, and activity context.
     * This function suspends until the Playwire Mobile SDK reports its initialization result,
     * and returns that result.
     *
     * @param publisherId The publisher ID associated with the app.
     * @param appId The app ID associated with the app.
     * @param activity The activity context required for the initialization.
     */
    private suspend fun initializePlaywireMobile(
        publisherId: String,
        appId: String,
        activity: Activity
    ): Boolean = suspendCoroutine { continuation ->
        PlaywireMobileAds.initialize(activity, publisherId, appId) { initialized ->
            continuation.resume(initialized)
        }
    }
}
