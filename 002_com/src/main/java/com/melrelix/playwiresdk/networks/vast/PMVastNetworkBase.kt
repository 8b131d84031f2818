/*
 * Loads a VAST ad through the IMA SDK for any subclass that can supply a tag URL through
 * getVastUrl. load puts a full-size VideoView inside a RelativeLayout, wraps it in a
 * PMVideoAdPlayer and an IMA display container, and then requests ads. It calls onComplete when
 * the loader reports either an error or a loaded AdsManager. The views, the player and the manager
 * are kept in public fields, and isSuccess reads adsManager. The banner and interstitial wrappers
 * built afterwards receive this instance together with whatever load left in those fields.
 */
package com.melrelix.playwiresdk.networks.vast

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.VideoView
import androidx.annotation.RequiresApi
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.AdsRequest
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.melrelix.playwiresdk.ads.adplayerview.PMVideoAdPlayer
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PMInterstitialAd
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PMVastInterstitialBase
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import com.melrelix.playwiresdk.ads.view.banner.PMVastBanner
import com.melrelix.playwiresdk.config.PMConfig
import com.melrelix.playwiresdk.config.PMConfigUnit
import com.melrelix.playwiresdk.config.PMConfigUnitNetwork
import com.melrelix.playwiresdk.loader.PMAdLoader
import com.melrelix.playwiresdk.loader.PMAdLoaderConfiguration
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.info
import com.melrelix.playwiresdk.logger.warning
import com.melrelix.playwiresdk.networks.PMNetwork

/**
 * Implementation for the VAST family of networks.
 * It should be used only as a base for actual implementations of VAST-based networks, such
 * as VAST and Google Ad Manager.
 */

internal abstract class PMVastNetworkBase : PMNetwork {
    /**
     * Set at the start of each load from getVastUrl; null means no request was made.
     */
    var vastUrl: String? = null
    var viewGroup: ViewGroup? = null
    var videoView: VideoView? = null
    var videoAdPlayer: PMVideoAdPlayer? = null
    /**
     * Set only by the ads-loaded listener. It stays null on no fill and when no URL was produced,
     * and then isSuccess is false.
     */
    var adsManager: AdsManager? = null

    /**
     * Subclasses return the ad tag URL to request, or null to skip loading entirely.
     */
    abstract fun getVastUrl(
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork,
        loaderConfiguration: PMAdLoaderConfiguration?
    ): String?

    @RequiresApi(Build.VERSION_CODES.O)
    override fun load(
        context: Context,
        config: PMConfig,
        configUnit: PMConfigUnit,
        configUnitNetwork: PMConfigUnitNetwork,
        loaderConfiguration: PMAdLoaderConfiguration?,
        onComplete: () -> Unit
    ) {
        val vastUrl = getVastUrl(config, configUnit, configUnitNetwork, loaderConfiguration)
        this.vastUrl = vastUrl
        // A null URL completes at once, without creating any views.
        if (vastUrl == null) {
            onComplete()
            return
        }

        val viewGroup = RelativeLayout(
            context
        )
        this.viewGroup = viewGroup
        val videoView = VideoView(
            context
        )
        this.videoView = videoView
        // setAudioFocusRequest needs API 26, which is why load carries RequiresApi(O).
        // AUDIOFOCUS_NONE stops the VideoView from requesting audio focus when playback starts.
        videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        // The video fills the layout and is centred vertically, spanning from the parent's start
        // edge to its end edge.
        videoView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        ).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_START);
            addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        viewGroup.addView(videoView)

        val videoAdPlayer = PMVideoAdPlayer(context, videoView, this)
        this.videoAdPlayer = videoAdPlayer

        // The display container attaches IMA's ad UI to the layout and sends playback through the
        // custom player instead of IMA's built-in one.
        val adDisplayContainer: AdDisplayContainer =
            ImaSdkFactory.createAdDisplayContainer(viewGroup, videoAdPlayer)

        val sdkFactory = ImaSdkFactory.getInstance()

        val adsLoader: AdsLoader = sdkFactory.createAdsLoader(
            context,
            sdkFactory.createImaSdkSettings(),
            adDisplayContainer
        )

        // Any loader error counts as no fill: it logs a warning and completes without setting
        // adsManager, so isSuccess stays false.
        adsLoader.addAdErrorListener { _ ->
            LoggerImpl.shared.warning(
                "VastNetworkLoadingResultNoFill",
                "Vast ad not filled",
                mapOf("vast" to (vastUrl ?: ""))
            )
            onComplete()
        }

        // The manager is stored before onComplete runs, so a caller that checks isSuccess inside
        // the callback sees true.
        adsLoader.addAdsLoadedListener { adsManagerLoadedEvent: AdsManagerLoadedEvent ->
            adsManager = adsManagerLoadedEvent.adsManager
            LoggerImpl.shared.info(
                "VastNetworkLoadingResultFill",
                "Vast ad filled",
                mapOf("vast" to (vastUrl ?: ""))
            )
            onComplete()
        }

        // Request the ad.
        val adsRequest: AdsRequest = sdkFactory.createAdsRequest()
        adsRequest.adTagUrl = vastUrl
        // IMA polls this provider for content progress. A duration of zero or less maps to
        // VIDEO_TIME_NOT_READY; otherwise position and duration are passed in milliseconds, for
        // example 5000 of 30000.
        adsRequest.setContentProgressProvider {
            val updateTime: VideoProgressUpdate =
                if (videoView.duration <= 0) VideoProgressUpdate.VIDEO_TIME_NOT_READY else VideoProgressUpdate(
                    videoView.currentPosition.toLong(), videoView.duration.toLong()
                )
            updateTime
        }

        // The request runs asynchronously, so load returns before either listener fires.
        adsLoader.requestAds(adsRequest)
    }


    /**
     * True only after the ads-loaded listener has stored a manager.
     */
    override val isSuccess get() = adsManager != null

    override fun asInterstitial(loader: PMAdLoader): PMInterstitialAd? {
        //TODO: What do we do if adsManager is null?
        return PMVastInterstitialBase(loader, this)
    }

    /**
     * Both wrappers receive the loader and this network, so they share the views, player and
     * manager that load created.
     */
    override fun asBanner(loader: PMAdLoader): PMBannerAd? = PMVastBanner(loader, this)
}
