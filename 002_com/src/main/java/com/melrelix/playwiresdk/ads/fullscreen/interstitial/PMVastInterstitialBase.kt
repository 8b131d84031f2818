/*
 * Presents a VAST video interstitial by launching PWVastFullScreenAdActivity through
 * PWFullScreenAdActivity.show, with itself as the ad. It only holds the loader, network and
 * delegate it is given, and cleanup does nothing.
 */
package com.melrelix.playwiresdk.ads.fullscreen.interstitial

import android.app.Activity
import com.melrelix.playwiresdk.ads.PMInternalAd
import com.melrelix.playwiresdk.ads.PWAdDelegate
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAdActivity
import com.melrelix.playwiresdk.ads.fullscreen.PWVastFullScreenAdActivity
import com.melrelix.playwiresdk.loader.PMAdLoader
import com.melrelix.playwiresdk.networks.PMNetwork

internal class PMVastInterstitialBase(
    override val adLoader: PMAdLoader,
    override val network: PMNetwork,
) : PMInterstitialAd, PMInternalAd {

    override var delegate: PWAdDelegate? = null
    /**
     * Always true, so this ad always reports itself as video.
     */
    override val isVideo = true

    override fun show(activity: Activity) {
        PWFullScreenAdActivity.show(
            activity, PWVastFullScreenAdActivity::class.java, this
        )
    }

    override fun cleanup() {

    }

}
