package com.melrelix.playwiresdk.ads

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.SdkTestBase
import com.melrelix.playwiresdk.ads.fullscreen.PMFullScreenAd
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAd
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAdActivity
import com.melrelix.playwiresdk.ads.fullscreen.PWVastFullScreenAdActivity
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PWInterstitial
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PWInterstitialAdDelegate
import com.melrelix.playwiresdk.init.PlaywireMobileAds
import com.melrelix.playwiresdk.loader.PWAdLoaderBuilder
import com.melrelix.playwiresdk.networks.vast.PMVastNetworkBase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PMInterstitialTest : SdkTestBase() {

    @Before
    fun startWithThePMPart() {
        // PlaywireMobileAds loads its config on the first start of the process only.
        PlaywireMobileAds.isInitialized = false
        assertEquals(true to null, start())
    }

    @Test
    fun pmInterstitialLoadsShowsCountsDownAndClosesWithItsCloseButton() {
        var ad: PMFullScreenAd? = null
        var done = false
        PWAdLoaderBuilder("pm_video_interstitial").buildInterstitialAdLoader().load(activity) { result: PMFullScreenAd? -> ad = result; done = true }
        waitFor { done }
        val events = mutableListOf<String>()
        ad!!.delegate = object : PWInterstitialAdDelegate {
            override fun fullScreenAdShowed(fullScreen: PMFullScreenAd) { events += "showed" }
            override fun fullScreenAdClosed(fullScreen: PMFullScreenAd) { events += "closed" }
            override fun adImpressed(ad: PMAd) { events += "impression" }
            override fun adClicked(ad: PMAd) { events += "click" }
        }
        ad!!.show(activity)
        val screen = openStartedActivity() as PWVastFullScreenAdActivity
        draw(screen)
        // The close button takes taps only once the unit's timeToClose (5 s) has run down.
        val close = screen.adPlayerView.countdownCloseButton!!
        val shown = SystemClock.uptimeMillis()
        tap(close)
        assertFalse(screen.isFinishing)

        // The VAST's media file plays in the SDK's VideoView (Robolectric's decodes nothing: the test prepares it).
        val video = shadowOf(((ad as PMInternalAd).network as PMVastNetworkBase).videoView)
        waitFor { video.videoURIString != null }
        val media = "https://cdn.example/vast/pm_video.mp4"
        assertEquals(media, video.videoURIString)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val mediaPlayer = MediaPlayer().apply { setDataSource(media); prepare() }
        video.onPreparedListener.onPrepared(mediaPlayer)
        assertEquals(listOf("showed", "impression"), events)

        waitFor { close.isEnabled }
        assertTrue(SystemClock.uptimeMillis() - shown >= 5_000)
        tap(close)
        assertTrue(screen.isFinishing)
        assertEquals(listOf("showed", "impression", "closed"), events)
        // Closed before its end, the video stops.
        assertFalse(mediaPlayer.isPlaying)
    }

    @Test
    fun pwInterstitialTakesThePMPathWhenThePMConfigHasTheUnitAndTheGAMPathOtherwise() {
        // pm_interstitial is in both configs: the PM config's Mock interstitial shows in the SDK's own activity.
        val events = mutableListOf<String>()
        val pm = loadedInterstitial("pm_interstitial", events)
        pm.show()
        val screen = openStartedActivity()
        assertEquals(PWFullScreenAdActivity::class.java, screen.javaClass)
        tap((screen as PWFullScreenAdActivity).adPlayerView.countdownCloseButton!!)
        assertTrue(screen.isFinishing)
        assertEquals(listOf("loaded", "showed", "dismissed"), events)
        // Once shown, the PM ad is used up: showing again fails until the next load.
        pm.show()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf("loaded", "showed", "dismissed", "failed"), events)

        // interstitial is not in the PM config: GAM's ad (the stand-in's window) shows.
        loadedInterstitial("interstitial", events).show()
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNotNull(ShadowDialog.getLatestDialog())

        // Nor is the PM path taken when the SDK's PM part is not ready: here a second start in the process,
        // which PlaywireMobileAds refuses, though its config from the first start is still there.
        PlaywireSDK.reset()
        assertEquals(true to null, start())
        ShadowDialog.reset()
        loadedInterstitial("pm_interstitial", events).show()
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNotNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun pmPartStartsAgainAfterAFailedConfigLoadAndStartsWithNoManifestMetaData() {
        // A new process on a fresh install (no PM config cached). banner-app has no PM config, so that start
        // fails; the app's next initialize loads example-app's.
        PlaywireMobileAds.isInitialized = false
        File(activity.cacheDir, "PMConfig.json").delete()
        assertEquals(false, initializePM("banner-app"))
        assertEquals(true, initializePM("example-app"))

        // Another fresh install, of an app whose manifest has no meta-data: the PM part takes its defaults
        // (the Ramp backend, whose host serves no PM config) and reports the failure.
        PlaywireMobileAds.isInitialized = false
        File(activity.cacheDir, "PMConfig.json").delete()
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo.metaData = null
        assertEquals(false, initializePM("example-app"))
    }

    private fun initializePM(app: String): Boolean? {
        var result: Boolean? = null
        PlaywireMobileAds.initialize(activity, "1024", app) { result = it }
        waitFor { result != null }
        return result
    }

    private fun loadedInterstitial(name: String, events: MutableList<String>): PWInterstitial {
        val interstitial = PWInterstitial(activity, name, object : PWFullScreenAd.Listener {
            override fun onFullScreenAdLoaded(ad: PWFullScreenAd) { events += "loaded" }
            override fun onFullScreenAdShowedFullScreenContent(ad: PWFullScreenAd) { events += "showed" }
            override fun onFullScreenAdFailedToShowFullScreenContent(ad: PWFullScreenAd, error: PWAdError) { events += "failed" }
            override fun onFullScreenAdDismissedFullScreenContent(ad: PWFullScreenAd) { events += "dismissed" }
        })
        interstitial.load()
        waitFor { interstitial.isLoaded() }
        return interstitial
    }

    /** The activity the SDK started, brought up as the system would. */
    private fun openStartedActivity(): Activity {
        val intent = shadowOf(activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Robolectric lays windows out but never draws them: draws one frame of the activity's window. */
    private fun draw(screen: Activity) {
        val root = screen.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    /** A finger's tap: a disabled view takes the touch without clicking. */
    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
