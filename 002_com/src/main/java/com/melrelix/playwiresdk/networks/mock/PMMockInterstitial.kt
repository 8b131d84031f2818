/*
 * Mock interstitial with no video and nothing to release; showing it starts the full-screen ad
 * activity for this ad.
 */
package com.melrelix.playwiresdk.networks.mock

import android.app.Activity
import com.melrelix.playwiresdk.ads.PMInternalAd
import com.melrelix.playwiresdk.ads.PWAdDelegate
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAdActivity
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PMInterstitialAd
import com.melrelix.playwiresdk.loader.PMAdLoader
import com.melrelix.playwiresdk.networks.PMNetwork

internal class PMMockInterstitial(
    override val adLoader: PMAdLoader,
    override val network: PMNetwork
) : PMInterstitialAd, PMInternalAd {

    override var delegate: PWAdDelegate? = null

    override val isVideo: Boolean
        get() = false

    override fun cleanup() {
    }

    override fun show(activity: Activity) {
        // The base PWFullScreenAdActivity class is passed as the activity to launch, with this
        // instance as the ad it shows.
        PWFullScreenAdActivity.show(activity, PWFullScreenAdActivity::class.java, this)
    }
}
