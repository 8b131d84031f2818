/*
 * Plays IMA ad media in a VideoView and reports playback back to the IMA SDK. loadAd stores the
 * media info; playAd sets the URI and listeners. Once the media is prepared, the player seeks,
 * mutes if asked, starts, and begins a timer that sends progress to every registered callback
 * every 250 ms. Pausing saves the position so the next prepare resumes there. Completion, error,
 * pause, stop and release all cancel the timer, and callbacks fire only while loaded media info is
 * set.
 */
package com.melrelix.playwiresdk.ads.adplayerview

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView

import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.networks.vast.PMVastNetworkBase

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

internal class PMVideoAdPlayer(
    private val context: Context,
    private val videoView: VideoView,
    private val network: PMVastNetworkBase
): VideoAdPlayer {

    private val videoAdPlayerCallbacks = ArrayList<VideoAdPlayerCallback>()
    /**
     * Set by loadAd; every notify helper does nothing while this is null.
     */
    private var loadedAdMediaInfo: AdMediaInfo? = null

    /**
     * Captured in the prepared listener and null until the first prepare, hence the safe calls in
     * pauseAd and stopAd.
     */
    internal var mediaPlayer: MediaPlayer? = null
    /**
     * Read at prepare time and by getVolume; true by default, so ads start silent unless this is
     * cleared before the media is prepared.
     */
    internal var shouldBeMuted = true

    private val POLLING_TIME_MS: Long = 250
    private val INITIAL_DELAY_MS: Long = 250
    private var timer: Timer? = null
    /**
     * Milliseconds, taken from the prepared player; stays 0 until then, so early progress reports
     * carry zero duration.
     */
    private var adDuration = 0
    private var savedAdPosition = 0 // saved ad position used to resume ad

    override fun addCallback(videoAdPlayerCallback: VideoAdPlayerCallback) {
        videoAdPlayerCallbacks.add(videoAdPlayerCallback)
    }

    override fun removeCallback(videoAdPlayerCallback: VideoAdPlayerCallback) {
        videoAdPlayerCallbacks.remove(videoAdPlayerCallback)
    }

    override fun loadAd(mediaInfo: AdMediaInfo, adPodInfo: AdPodInfo) {
        // Only remembers the media info, playback is set up in playAd below; a new ad starts from zero
        loadedAdMediaInfo = mediaInfo
        savedAdPosition = 0
    }

    override fun playAd(adMediaInfo: AdMediaInfo) {
        videoView.setVideoURI(Uri.parse(adMediaInfo.getUrl()))
        videoView.setOnPreparedListener { mediaPlayer ->
            this.mediaPlayer = mediaPlayer

            adDuration = mediaPlayer.duration
            // Positive only after pauseAd saved a position, so resuming seeks back there instead
            // of replaying from the start.
            if (savedAdPosition > 0) {
                mediaPlayer.seekTo(savedAdPosition)
            }
            if (shouldBeMuted) {
                mediaPlayer.setVolume(0f, 0f)
            }
            mediaPlayer.start()
            startAdTracking()
        }
        // Returning true marks the error as handled, so VideoView skips its own error handling.
        videoView.setOnErrorListener { _, _, _ ->
            LoggerImpl.shared.error("VastAdPresentationError", "Error while rendering a vast",
                mapOf("vast" to (network.vastUrl ?: "")))

            stopAdTracking()
            notifyImaSdkAboutAdError()
            true
        }
        videoView.setOnCompletionListener { stopAdTracking(); notifyImaSdkAboutAdEnded() }
    }

    override fun pauseAd(adMediaInfo: AdMediaInfo) {
        // Read from the view so the prepared listener can seek back here when playback resumes.
        savedAdPosition = videoView.currentPosition
        mediaPlayer?.pause()
        stopAdTracking()
    }

    override fun stopAd(mediaInfo: AdMediaInfo) {
        mediaPlayer?.stop()
        stopAdTracking()
    }

    override fun release() {
        stopAdTracking()
    }

    override fun getAdProgress(): VideoProgressUpdate {
        // Ad playback tracking
        val adPosition = videoView.currentPosition
        // Example: 3000 ms played of a 15000 ms ad gives VideoProgressUpdate(3000, 15000).
        return VideoProgressUpdate(adPosition.toLong(), adDuration.toLong());
    }

    override fun getVolume(): Int {
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 1
        // IMA takes the volume in percent; a muted ad reports 0.
        if (shouldBeMuted) return 0
        // Integer math scales to 0..100, so stream volume 7 of max 15 gives 700 / 15 = 46.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 /
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    // region privates

    private fun notifyImaSdkAboutAdEnded() {
        loadedAdMediaInfo?.let { mediaInfo ->
            for (callback in videoAdPlayerCallbacks) {
                callback.onEnded(mediaInfo)
            }
        }
    }

    private fun notifyImaSdkAboutAdError(): Boolean {
        loadedAdMediaInfo?.let { mediaInfo ->
            for (callback in videoAdPlayerCallbacks) {
                callback.onError(mediaInfo)
            }
        }
        return true
    }

    private fun notifyImaSdkAboutAdProgress(adProgress: VideoProgressUpdate) {
        loadedAdMediaInfo?.let { mediaInfo ->
            for (callback in videoAdPlayerCallbacks) {
                callback.onAdProgress(mediaInfo, adProgress)
            }
        }
    }

    private fun startAdTracking() {
        // Keeps a repeated prepare, such as after a resume, from starting a second timer.
        if (timer != null) return
        val updateTimerTask = object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own thread, not the main thread, reading the view position
                // through getAdProgress.
                val progressUpdate = adProgress
                notifyImaSdkAboutAdProgress(progressUpdate)
            }
        }
        val newTimer = Timer()
        // The first report comes after 250 ms, then one every 250 ms until cancelled.
        newTimer.schedule(updateTimerTask, INITIAL_DELAY_MS, POLLING_TIME_MS)
        timer = newTimer
    }

    private fun stopAdTracking() {
        timer?.cancel()
        // Cleared because a cancelled Timer cannot be rescheduled; startAdTracking builds a fresh
        // one when this is null.
        timer = null
    }

    // endregion
}
