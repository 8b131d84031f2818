package com.melrelix.example

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.ads.fullscreen.PMFullScreenAd
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAdActivity
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PWInterstitialAdDelegate
import com.melrelix.playwiresdk.loader.PWAdLoaderBuilder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A PM-track interstitial: PWAdLoaderBuilder(adUnitName).buildInterstitialAdLoader().load(context) gives
 * the PM config's unit (a VAST/VastGam video or Mock), shown in the SDK's own activity; the example plays a
 * video to its end and taps the close button once it takes taps, as a user would.
 */
internal fun ExampleRun.pminterstitial(name: String) {
    var loaded: PMFullScreenAd? = null
    var done = false
    PWAdLoaderBuilder(name).buildInterstitialAdLoader().load(activity) { ad: PMFullScreenAd? -> loaded = ad; done = true }
    waitFor { done }
    val ad = loaded ?: return say("pminterstitial: failed (no fill)")
    say("pminterstitial: loaded ${ad.javaClass.simpleName}")
    var closed = false
    ad.delegate = object : PWInterstitialAdDelegate {
        override fun fullScreenAdShowed(fullScreen: PMFullScreenAd) = say("pminterstitial: showed")
        override fun fullScreenAdClosed(fullScreen: PMFullScreenAd) = say("pminterstitial: dismissed").also { closed = true }
        override fun adImpressed(ad: PMAd) = say("pminterstitial: impression")
        override fun adClicked(ad: PMAd) = say("pminterstitial: click")
    }
    ad.show(activity)

    // The system's part: bring up the activity the SDK started, and draw it.
    val intent = shadowOf(activity).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    val screen = Robolectric.buildActivity(type, intent).setup().get() as PWFullScreenAdActivity
    drawWindow(screen)
    playVideoToEnd(screen.window.decorView)

    val close = screen.adPlayerView.countdownCloseButton ?: return say("pminterstitial: no close button")
    waitFor(30) { close.isEnabled }
    val time = SystemClock.uptimeMillis()
    close.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    close.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
    shadowOf(Looper.getMainLooper()).idle()
    waitFor(10) { closed }
}
