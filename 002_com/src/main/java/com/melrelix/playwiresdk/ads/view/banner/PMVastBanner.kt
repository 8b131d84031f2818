/*
 * Implements a video banner backed by a mini-player VAST view that is created as soon as the
 * banner is constructed. The context-change hooks pause and resume that player, and the same
 * player is the view handed out for display.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.view.ViewGroup

import com.melrelix.playwiresdk.ads.PMInternalAd
import com.melrelix.playwiresdk.ads.PWAdDelegate
import com.melrelix.playwiresdk.ads.adplayerview.PMVastAdPlayerView
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView
import com.melrelix.playwiresdk.loader.PMAdLoader
import com.melrelix.playwiresdk.loader.PMBannerAdLoader
import com.melrelix.playwiresdk.networks.PMNetwork

internal class PMVastBanner(override val adLoader: PMAdLoader,
                            override val network: PMNetwork) : PMBannerAd, PMInternalAd {

    override var delegate: PWAdDelegate? = null

    override val isVideo = true

    /**
     * The forced cast throws unless the loader is a PMBannerAdLoader, so construction requires
     * one.
     */
    private var vastAdPlayerView: PMVastAdPlayerView =
            PMVastAdPlayerView(
                    (adLoader as? PMBannerAdLoader)!!.context,
                    this,
                    PWAdPlayerView.Layout.Type.MINIPLAYER
            )

    override fun cleanup() { }

    override fun willStartContextChange() {
        vastAdPlayerView.pause()
    }

    override fun didEndContextChange() {
        vastAdPlayerView.resume()
    }

    override fun getAdView(): ViewGroup = vastAdPlayerView
}
