package com.melrelix.playwiresdk.ads

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.melrelix.playwiresdk.R
import com.melrelix.playwiresdk.SdkTestBase
import com.melrelix.playwiresdk.ads.adplayerview.PMVastAdPlayerView
import com.melrelix.playwiresdk.config.PMTaskScheduler
import com.melrelix.playwiresdk.init.PlaywireMobileAds
import com.melrelix.playwiresdk.loader.PWAdLoaderBuilder
import com.melrelix.playwiresdk.networks.mock.PMMockBannerView
import com.melrelix.playwiresdk.networks.vast.PMVastNetworkBase
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PWAdViewPresenterTest : SdkTestBase() {
    private lateinit var appController: ActivityController<AppCompatActivity>
    private lateinit var app: AppCompatActivity
    private lateinit var holder: FrameLayout

    @Before
    fun startWithThePMPart() {
        // PlaywireMobileAds loads its config on the first start of the process only.
        PlaywireMobileAds.isInitialized = false
        appController = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        app = appController.get()
        holder = FrameLayout(app)
        app.setContentView(holder)
        assertEquals(true to null, start())
    }

    @Test
    fun mockBannerShowsInItsHolderAndRefreshesByItsUnitsRules() {
        // pm_banner_refresh: autoTime 1 s and autoMaxCount 1; manualTime 0 s and manualMaxCount 2.
        val loader = PWAdLoaderBuilder("pm_banner_refresh").buildBannerAdLoader(app)
        val presenter = PWAdViewPresenter(loader)
        presenter.setBannerHolder(holder)
        waitFor { holder.childCount == 1 }
        val first = holder.getChildAt(0)
        assertTrue(first is PMMockBannerView)
        val filled = System.currentTimeMillis()

        waitFor { holder.getChildAt(0) !== first }
        assertTrue(System.currentTimeMillis() - filled >= 1000)
        val refreshed = holder.getChildAt(0)
        assertEquals(1, holder.childCount)

        // The automatic refreshes are used up; two manual ones (a second apart) are allowed, a third is not.
        loader.refresh()
        waitFor { holder.getChildAt(0) !== refreshed }
        val manual = holder.getChildAt(0)
        pause(1100)
        assertSame(manual, holder.getChildAt(0))
        loader.refresh()
        waitFor { holder.getChildAt(0) !== manual }
        val secondManual = holder.getChildAt(0)
        assertNotSame(manual, secondManual)
        pause(1100)
        loader.refresh()
        pause(500)
        app.window.decorView.draw(Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)))
        assertSame(secondManual, holder.getChildAt(0))
        presenter.cleanup()
        assertEquals(0, holder.childCount)
    }

    @Test
    fun aRefreshScheduledBeforeAnEarlierOneRunsStillRuns() {
        // A PM banner loader schedules each of its refreshes on its one scheduler.
        val ran = CountDownLatch(2)
        val scheduler = PMTaskScheduler()
        scheduler.scheduleTask(50) { ran.countDown() }
        scheduler.scheduleTask(200) { ran.countDown() }
        assertTrue(ran.await(2, TimeUnit.SECONDS))
    }

    @Test
    fun vastGamBannerRequestsItsVastUrlWithTheUnitsCustParamsAndPlaysIt() {
        val targeting = PMTargeting().apply { add(mapOf("team" to "blue")) }
        val loader = PWAdLoaderBuilder("pm_video").with(targeting).buildBannerAdLoader(app)
        val presenter = PWAdViewPresenter(loader)
        presenter.setBannerHolder(holder)
        waitFor { holder.childCount == 1 }
        val player = holder.getChildAt(0) as PMVastAdPlayerView
        val network = (presenter.banner as PMInternalAd).network as PMVastNetworkBase
        val url = Uri.parse(network.vastUrl)
        assertEquals("https://pubads.g.doubleclick.net/gampad/ads", url.buildUpon().clearQuery().build().toString())
        assertEquals("/1024/example-app/pm_video", url.getQueryParameter("iu"))
        assertEquals("team=blue", url.getQueryParameter("cust_params"))

        // Drawn, the player has IMA play the VAST's media file on the SDK's VideoView, muted. Robolectric's
        // VideoView decodes nothing: the test prepares a media player for it and ends it.
        draw()
        val video = shadowOf(network.videoView)
        waitFor { video.videoURIString != null }
        val media = "https://cdn.example/vast/pm_video_gam.mp4"
        assertEquals(media, video.videoURIString)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val mediaPlayer = MediaPlayer().apply { setDataSource(media); prepare() }
        video.onPreparedListener.onPrepared(mediaPlayer)
        assertTrue(mediaPlayer.isPlaying)
        assertEquals(0f, shadowOf(mediaPlayer).leftVolume)

        // The app's pause pauses the video; its resume has IMA play it on.
        appController.pause()
        assertFalse(mediaPlayer.isPlaying)
        appController.resume()
        video.onPreparedListener.onPrepared(mediaPlayer)
        assertTrue(mediaPlayer.isPlaying)

        // The fullscreen button moves the player into a window of its own; when the video ends it leaves
        // that window for the holder, and the banner reloads into the holder, where fullscreen works again.
        tap(fullscreenButton(player))
        assertEquals(0, holder.childCount)
        assertSame(player, player.rootView)
        video.onCompletionListener.onCompletion(mediaPlayer)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(player, holder.getChildAt(0))
        waitFor { holder.getChildAt(0) !== player }
        assertFalse(player.isAttachedToWindow)
        assertEquals(1, holder.childCount)
        val next = holder.getChildAt(0) as PMVastAdPlayerView
        tap(fullscreenButton(next))
        assertSame(next, next.rootView)

        // A refresh, and cleanup, take a player in fullscreen out of its window.
        loader.refresh()
        waitFor { holder.childCount == 1 }
        assertFalse(next.isAttachedToWindow)
        val last = holder.getChildAt(0) as PMVastAdPlayerView
        tap(fullscreenButton(last))
        assertSame(last, last.rootView)
        presenter.cleanup()
        assertFalse(last.isAttachedToWindow)
    }

    private fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitFor { System.currentTimeMillis() >= end }
    }

    /** Robolectric lays windows out but never draws them: draws one frame of the app's window. */
    private fun draw() {
        val root = app.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    private fun fullscreenButton(player: ViewGroup): View = (0 until player.childCount).map(player::getChildAt)
        .single { it is ImageView && shadowOf(it.drawable).createdFromResId == R.drawable.fullscreen_icon }

    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
