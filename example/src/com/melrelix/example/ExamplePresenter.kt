package com.melrelix.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.VideoView
import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.ads.PWAdViewPresenter
import com.melrelix.playwiresdk.ads.PWAdViewPresenterDelegate
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import com.melrelix.playwiresdk.ads.view.banner.PWBannerAdDelegate
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * A PM-track banner in a holder of the app's screen: PWAdViewPresenter(context, adUnitName) loads the PM
 * config's unit (Mock or VastGam video) and refreshes it by the unit's rules (a video when it ends). The
 * example waits for the first banner, plays a video to its end, waits for the next banner, and cleans up.
 */
internal fun ExampleRun.presenter(name: String) {
    val holder = FrameLayout(activity)
    activity.column.addView(holder, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400))
    val presenter = PWAdViewPresenter(activity, name)
    presenter.delegate = object : PWAdViewPresenterDelegate {
        override fun didChangeAdPresenterBanner(presenter: PWAdViewPresenter, oldBanner: PMBannerAd?, newBanner: PMBannerAd?) {
            say("presenter: banner changed: ${newBanner?.getAdView()?.javaClass?.simpleName ?: "none (no fill)"}")
            // The app hears the banner's events and hands them on to the presenter.
            newBanner?.delegate = object : PWBannerAdDelegate {
                override fun adImpressed(ad: PMAd) = say("presenter: impression").also { presenter.adImpressed(ad) }
                override fun adClicked(ad: PMAd) = say("presenter: click").also { presenter.adClicked(ad) }
                override fun bannerAdFinishedPlaying(banner: PMBannerAd) =
                    say("presenter: video finished").also { presenter.bannerAdFinishedPlaying(banner) }
            }
        }
    }
    // A Mock banner fills at once, in the presenter's constructor, before the delegate is set.
    presenter.setBannerHolder(holder)
    waitFor { holder.childCount > 0 }
    val first = holder.getChildAt(0) ?: return say("presenter: failed (no fill)")
    say("presenter: loaded, showing ${first.javaClass.simpleName}")
    drawWindow(activity)
    playVideoToEnd(holder)
    waitFor { holder.childCount > 0 && holder.getChildAt(0) !== first }
    say("presenter: refreshed, showing ${holder.getChildAt(0)?.javaClass?.simpleName}")
    presenter.cleanup()
    activity.column.removeView(holder)
}

/** Robolectric lays windows out but never draws them: draws one frame, as the screen would. */
internal fun drawWindow(activity: Activity) {
    val root = activity.window.decorView
    root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
}

/** Robolectric's VideoView decodes nothing: plays the decoder's part for the video under root, to its end. */
internal fun ExampleRun.playVideoToEnd(root: View) {
    fun find(view: View): VideoView? = view as? VideoView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    val video = shadowOf(find(root) ?: return)
    waitFor(10) { video.videoURIString != null }
    val uri = video.videoURIString ?: return say("video: not started")
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), ShadowMediaPlayer.MediaInfo(10_000, 0))
    val player = MediaPlayer().apply { setDataSource(uri); prepare() }
    video.onPreparedListener.onPrepared(player)
    say("video: playing $uri, muted=${shadowOf(player).leftVolume == 0f}")
    video.onCompletionListener.onCompletion(player)
    say("video: ended")
    shadowOf(Looper.getMainLooper()).idle()
}
