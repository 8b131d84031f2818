package com.melrelix.playwiresdk.init

import android.app.Activity
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.PWAdNetwork
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class SDKInitializer {
    /**
     * Stays false when initialization fails, including a repeat run after a successful one, because
     * PlaywireMobileAds rejects a second initialize call unless the first one's config load failed.
     */
    var isPlaywireMobileInitialized = false
        private set

    suspend fun initialize(publisherId: String, appId: String, config: PWConfig, activity: Activity) {
        val adNetworks = PlaywireSDK.asPWAdNetworkProviderInterface.getAvailableAdNetworks()
        // Each ad network is initialized before PlaywireMobileAds.
        adNetworks.forEach { network -> network.initialize(activity, config) }
        isPlaywireMobileInitialized = initializePlaywireMobile(publisherId, appId, activity)
    }

    private suspend fun initializePlaywireMobile(
        publisherId: String,
        appId: String,
        activity: Activity
    ): Boolean {
        // Suspends until the callback delivers the success flag.
        return suspendCancellableCoroutine { continuation ->
            PlaywireMobileAds.initialize(activity, publisherId, appId) { success ->
                continuation.resume(success)
            }
        }
    }
}
