package com.melrelix.playwiresdk.ads.adplayerview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.ads.PMInternalAd
import com.melrelix.playwiresdk.networks.vast.PMVastNetworkBase

/**
 * Plays a loaded VAST ad. The network's view group (holding its video view) fills the ad content
 * container, and IMA's AdsManager plays the ad on the network's PMVideoAdPlayer once the view is
 * first presented.
 */
internal class PMVastAdPlayerView(context: Context, ad: PMAd, layout: PWAdPlayerView.Layout.Type) :
    PWAdPlayerView(context, ad, layout) {

    // A getter rather than a stored field: the base constructor runs before this class's fields
    // are set.
    private val network: PMVastNetworkBase
        get() = (ad as PMInternalAd).network as PMVastNetworkBase

    private val handler = Handler(Looper.getMainLooper())
    private var started = false
    private var finished = false

    // Shows the seconds of video left, four times a second while playing.
    private val countdownUpdater = object : Runnable {
        override fun run() {
            updateCountdown()
            handler.postDelayed(this, countdownInterval)
        }
    }

    init {
        network.viewGroup?.let { videoContainer ->
            (videoContainer.parent as? ViewGroup)?.removeView(videoContainer)
            adContentContainer.addView(
                videoContainer,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            )
        }
    }

    /**
     * Starts muted like every player view, then asks IMA to play. With no ads manager the loading
     * grace period still reveals the close button.
     */
    override fun startAdContent() {
        super.startAdContent()
        startLoading()
        val adsManager = network.adsManager ?: return
        adsManager.addAdEventListener { event -> onAdEvent(event) }
        adsManager.init()
    }

    private fun onAdEvent(event: AdEvent) {
        when (event.type) {
            AdEvent.AdEventType.LOADED -> network.adsManager?.start()
            AdEvent.AdEventType.STARTED -> {
                started = true
                stopLoading()
                startCloseButtonAnimation()
                handler.removeCallbacks(countdownUpdater)
                handler.post(countdownUpdater)
            }
            // Also reported when playback fails, so the player never stays stuck.
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> adFinished()
            else -> {}
        }
    }

    private fun adFinished() {
        if (finished) return
        finished = true
        handler.removeCallbacks(countdownUpdater)
        stopLoading()
        setCountdown(0)
        // The ad is over, so it can be closed at once.
        countdownCloseButton?.setFilling(0)
        ad.notifyAdMediaFinishedPlaying()
    }

    private fun updateCountdown() {
        val videoView = network.videoView ?: return
        val duration = videoView.duration
        if (duration <= 0) return
        val remaining = Math.max(duration - videoView.currentPosition, 0)
        setCountdown((remaining + 999) / 1000)
    }

    override var isMuted: Boolean
        get() = super.isMuted
        set(value) {
            super.isMuted = value
            applyMute()
        }

    // The check box has already toggled when its click arrives.
    override fun onMutePressed() {
        applyMute()
    }

    private fun applyMute() {
        val videoAdPlayer = network.videoAdPlayer ?: return
        val muted = isMuted
        videoAdPlayer.shouldBeMuted = muted
        val volume = if (muted) 0f else 1f
        videoAdPlayer.mediaPlayer?.setVolume(volume, volume)
    }

    override fun pause() {
        handler.removeCallbacks(countdownUpdater)
        network.adsManager?.pause()
    }

    override fun resume() {
        network.adsManager?.resume()
        if (started && !finished) {
            handler.removeCallbacks(countdownUpdater)
            handler.post(countdownUpdater)
        }
    }

    override fun close() {
        handler.removeCallbacks(countdownUpdater)
        network.adsManager?.destroy()
        super.close()
    }

    private companion object {
        const val countdownInterval = 250L
    }
}
