package com.melrelix.playwiresdk.ads

import com.melrelix.playwiresdk.ads.fullscreen.PMFullScreenAd
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PMInterstitialAd
import com.melrelix.playwiresdk.loader.PMAdLoader

/**
 * Interface for an object that represents a single ad.
 */
interface PMAd {
    /** Loader object associated with this Ad */
    val adLoader: PMAdLoader

    /** Determine if this is a video object */
    val isVideo: Boolean

    /** Sets internal vars to nil */
    fun cleanup()

    /** Delegate */
    var delegate: PWAdDelegate?

    /** Utility if casting to a PMInterstitialAd */
    fun asInterstitialAd(): PMInterstitialAd? =
        if (this is PMInterstitialAd) this else null

    /** Utility if casting to a PMFullScreenAd */
    fun asFullScreenAd(): PMFullScreenAd? =
        if (this is PMFullScreenAd) this else null

    /**
     * Does nothing when no delegate is set, so an impression with no listener is silently dropped.
     */
    fun notifyAdImpressed() {
        delegate?.adImpressed(this)
    }

    /**
     * Same rule as impressions: a null delegate makes this a no-op.
     */
    fun notifyAdClicked() {
        delegate?.adClicked(this)
    }

    fun notifyAdMediaFinishedPlaying() {}
}
