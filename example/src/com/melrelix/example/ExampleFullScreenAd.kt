/*
 * Runs the four full-screen ad kinds through one shared script. Each entry function builds its ad
 * with a factory that receives the shared listener, and `fullScreenAd` then loads the ad, waits
 * for the load result, shows it, reads the dialog the ad opened, and taps its Close button. The
 * listener callbacks set local flags, and `waitFor` polls them while it runs the main looper, so
 * each step moves on only when a callback arrives or 30 s pass. Only the app-open kind needs the
 * activity handed to its show call.
 */
package com.melrelix.example

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAd
import com.melrelix.playwiresdk.ads.fullscreen.appopen.PWAppOpenAd
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PWInterstitial
import com.melrelix.playwiresdk.ads.fullscreen.rewarded.PWRewarded
import com.melrelix.playwiresdk.ads.fullscreen.rewardedinterstitial.PWRewardedInterstitial
import org.robolectric.shadows.ShadowDialog

/** interstitial:NAME — a PWInterstitial loaded, shown, then closed. */
internal fun ExampleRun.interstitial(name: String) =
    fullScreenAd("interstitial", { PWInterstitial(activity, name, it) }) { show() }

/** rewarded:NAME — a PWRewarded loaded, shown, then closed; prints its reward. */
internal fun ExampleRun.rewarded(name: String) =
    fullScreenAd("rewarded", { PWRewarded(activity, name, it) }) { show() }

/** rewardedinterstitial:NAME — a PWRewardedInterstitial loaded, shown, then closed; prints its reward. */
internal fun ExampleRun.rewardedInterstitial(name: String) =
    fullScreenAd("rewardedinterstitial", { PWRewardedInterstitial(activity, name, it) }) { show() }

/** appopen:NAME — a PWAppOpenAd loaded, shown over the activity, then closed. */
internal fun ExampleRun.appOpen(name: String) =
    fullScreenAd("appopen", { PWAppOpenAd(activity.application, name, it) }) { show(activity) }

/**
 * What the full-screen kinds share: load, show once loaded, print what the ad's window shows, then
 * close it as a user would (its Close button), printing every callback.
 */
private fun <T : PWFullScreenAd> ExampleRun.fullScreenAd(kind: String, create: (PWFullScreenAd.Listener) -> T, show: T.() -> Unit) {
    // Stays null until the load settles, then becomes true on fill or false on failure, so the
    // wait below can tell "not yet" apart from "failed".
    var loaded: Boolean? = null
    var showFailed = false
    var paid = false
    var dismissed = false
    val ad = create(object : PWFullScreenAd.Listener {
        // This is the only place that sets `loaded` to true, and with it the run can go on to show
        // the ad.
        override fun onFullScreenAdLoaded(ad: PWFullScreenAd) { say("$kind loaded"); loaded = true }
        override fun onFullScreenAdFailedToLoad(ad: PWFullScreenAd, error: PWAdError) {
            say("$kind failed: ${error.code} ${error.message} ${error.metadata}")
            loaded = false
        }
        override fun onFullScreenAdShowedFullScreenContent(ad: PWFullScreenAd) = say("$kind showed")
        override fun onFullScreenAdFailedToShowFullScreenContent(ad: PWFullScreenAd, error: PWAdError) {
            say("$kind failed to show: ${error.code} ${error.message}")
            showFailed = true
        }
        override fun onFullScreenAdImpression(ad: PWFullScreenAd) = say("$kind impression")
        override fun onFullScreenAdClick(ad: PWFullScreenAd) = say("$kind click")
        // Prints the amount before the type, for example "rewarded reward: 10 coins" for an amount
        // of 10 and a type of coins.
        override fun onFullScreenAdReward(ad: PWFullScreenAd, type: String, amount: Int) = say("$kind reward: $amount $type")
        override fun onFullScreenAdDismissedFullScreenContent(ad: PWFullScreenAd) { say("$kind dismissed"); dismissed = true }
    })
    ad.revenueListener = object : PWFullScreenAd.RevenueListener {
        override fun onFullScreenAdRevenuePaid(ad: PWFullScreenAd, revenue: PWAdRevenue) {
            say("$kind revenue: ${revenue.value} ${revenue.currency} from ${revenue.network}")
            paid = true
        }
    }
    ad.load()
    waitFor(30) { loaded != null }
    // A failed load or a 30 s timeout (`loaded` still null) both end the run here, and the ad is
    // never shown.
    if (loaded != true) return

    ad.show()
    // The wait ends on revenue or on a show failure, not on the showed callback, so a shown ad
    // that never reports revenue holds the run for the full 30 s.
    waitFor(30) { showFailed || paid }
    // The ad's window is the latest dialog Robolectric tracked; if none is showing, the run stops
    // without printing or closing anything.
    val window = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return
    // Flattens the view tree into its leaf views only; ViewGroups themselves never appear in the
    // list.
    fun views(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    val shown = views(window.window!!.decorView)
    // Buttons are TextViews too, so they are filtered out and only the text labels get printed.
    shown.filterIsInstance<TextView>().filter { it !is Button }
        .forEach { say("$kind shows: '${it.text.toString().replace("\n", " | ")}'") }
    say("$kind: the user taps Close")
    // `first` throws if no button's text is exactly "Close", which fails the whole run.
    shown.filterIsInstance<Button>().first { it.text == "Close" }.performClick()
    // Only the dismissal callback sets `dismissed`, so this wait confirms that the tap really
    // closed the ad.
    waitFor(30) { dismissed }
}
