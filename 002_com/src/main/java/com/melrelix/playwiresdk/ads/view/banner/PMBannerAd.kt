/*
 * Defines a banner ad that can pause and resume around context changes and expose its view, and
 * relays finished media to its delegate and loader when they are banner types.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.view.ViewGroup

import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.loader.PMBannerAdLoader

interface PMBannerAd: PMAd {

    fun willStartContextChange()
    fun didEndContextChange()
    fun getAdView(): ViewGroup

    override fun notifyAdMediaFinishedPlaying() {
        (delegate as? PWBannerAdDelegate)?.bannerAdFinishedPlaying(this)
        (adLoader as? PMBannerAdLoader)?.bannerAdFinishedPlaying(this)
    }
}
