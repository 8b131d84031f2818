/*
 * Tests the SDK's full-screen ads (interstitial, rewarded, rewarded interstitial and app-open)
 * under Robolectric by loading, showing and closing them. One shared object records every callback
 * as a string in events. Each test starts the SDK first and then drives one or more ads. It
 * asserts either the exact order of the recorded events or, where callbacks may arrive in either
 * order, their sorted contents. close() dismisses an ad shown as a dialog and then runs the main
 * looper, so the dismissal callbacks have arrived before the assertions run.
 */
package com.melrelix.playwiresdk.ads.fullscreen

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.melrelix.playwiresdk.Constants
import com.melrelix.playwiresdk.SdkTestBase
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.fullscreen.appopen.PWAppOpenAd
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PWInterstitial
import com.melrelix.playwiresdk.ads.fullscreen.rewarded.PWRewarded
import com.melrelix.playwiresdk.ads.fullscreen.rewardedinterstitial.PWRewardedInterstitial
import com.melrelix.playwiresdk.init.PlaywireMobileAds
import com.melrelix.playwiresdk.security.PWAdReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The served config of "fullscreen-app" has a GAM unit of each full-screen kind and AppLovin ones ("_max"). */
@RunWith(RobolectricTestRunner::class)
class FullScreenAdTest : SdkTestBase() {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with this empty;
     * the loop over kinds() clears it itself because all kinds share it.
     */
    private val events = mutableListOf<String>()

    /**
     * Serves as both listener and revenue listener. A payment of value 0 is recorded as "no
     * revenue", so it fails the exact event assertions instead of passing as "revenue".
     */
    private val listener = object : PWFullScreenAd.Listener, PWFullScreenAd.RevenueListener {
        override fun onFullScreenAdLoaded(ad: PWFullScreenAd) { events += "loaded" }
        override fun onFullScreenAdFailedToLoad(ad: PWFullScreenAd, error: PWAdError) { events += "failed ${error.name}" }
        override fun onFullScreenAdShowedFullScreenContent(ad: PWFullScreenAd) { events += "showed" }
        override fun onFullScreenAdFailedToShowFullScreenContent(ad: PWFullScreenAd, error: PWAdError) {
            events += "failed to show ${error.name}"
        }
        override fun onFullScreenAdDismissedFullScreenContent(ad: PWFullScreenAd) { events += "dismissed" }
        override fun onFullScreenAdImpression(ad: PWFullScreenAd) { events += "impression" }
        override fun onFullScreenAdReward(ad: PWFullScreenAd, type: String, amount: Int) { events += "reward" }
        override fun onFullScreenAdRevenuePaid(ad: PWFullScreenAd, revenue: PWAdRevenue) {
            events += if (revenue.value > 0) "revenue" else "no revenue"
        }
    }

    /**
     * start() reports success as true with a null error; any other pair fails the test before an
     * ad is made.
     */
    private fun startApp() = assertEquals(true to null, start(appId = "fullscreen-app"))

    /** Each kind with its show(), on the GAM units and on the AppLovin ones ("_max": MAX has no rewarded interstitial). */
    private fun kinds(): List<Pair<PWFullScreenAd, () -> Unit>> = listOf("", "_max").flatMap { network ->
        listOfNotNull(
            PWInterstitial(activity, "interstitial$network", listener).let { it to it::show },
            PWRewarded(activity, "rewarded$network", listener).let { it to it::show },
            if (network == "") PWRewardedInterstitial(activity, "rewarded_interstitial", listener).let { it to it::show } else null,
            PWAppOpenAd(activity.application, "app_open$network", listener).let { ad -> ad to { ad.show(activity) } },
        )
    }.onEach { it.first.revenueListener = listener }

    /** Closes the ad's window as a user would: its Close button. */
    private fun close() {
        // This is the latest dialog Robolectric saw shown, so close() only works for ads that show
        // as a window.
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // Searches depth first and returns the first Button in child order, or null when there is
        // none; the !! below then throws.
        fun find(view: View): Button? = view as? Button
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.performClick()
        // Runs the click's posted work, and with it the dismissal callbacks, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachKindLoadsShowsAndReportsDismissed() {
        startApp()
        for ((ad, show) in kinds()) {
            val rewarded = ad is PWRewarded || ad is PWRewardedInterstitial
            // For PWRewarded this is showed, impression, revenue, reward; for an interstitial it
            // is the first three only.
            val shown = listOfNotNull("showed", "impression", "revenue", "reward".takeIf { rewarded })
            events.clear()
            ad.load()
            waitFor { "loaded" in events }
            assertTrue(ad.isLoaded())
            show()
            // Reward is left out of the wait because it may come only after close(), and waiting
            // for it here could never end.
            waitFor { events.containsAll(shown - "reward") }
            close()
            // Its content is gone once shown.
            assertFalse(ad.adUnitName, ad.isLoaded())
            // Revenue and reward come in either order (MAX rewards on close).
            assertEquals(ad.adUnitName, (listOf("loaded") + shown + "dismissed").sorted(), events.sorted())
            // The sorted comparison ignores order, so these two lines pin what must come first and
            // last.
            assertEquals(listOf("loaded", "showed"), events.take(2))
            assertEquals("dismissed", events.last())
        }
    }

    @Test
    fun showBeforeLoadReportsFailedToShow() {
        startApp()
        val kinds = kinds()
        kinds.forEach { (_, show) -> show() }
        // kinds() yields 7 ads (4 GAM and 3 MAX), so 7 identical DISPLAY_ERROR failures are
        // expected, in show order.
        assertEquals(List(kinds.size) { "failed to show ${PWAdErrorCode.DISPLAY_ERROR.camelCaseName}" }, events)
    }

    @Test
    fun loadOfALoadedAdIsRejectedAndTheAdStaysLoaded() {
        startApp()
        val ad = PWInterstitial(activity, "interstitial", listener)
        ad.load()
        waitFor { "loaded" in events }
        // No wait follows this call, so the rejection must already be recorded when load()
        // returns.
        ad.load()
        assertEquals(listOf("loaded", "failed ${PWAdErrorCode.PRECONDITION_FAILED.camelCaseName}"), events)
        assertTrue(ad.isLoaded())
    }

    @Test
    fun aGamAdShownMoreThanFiveSecondsAfterItsLoadReportsItsRevenue() {
        startApp()
        val ad = PWInterstitial(activity, "interstitial", listener).also { it.revenueListener = listener }
        ad.load()
        waitFor { "loaded" in events }
        // The app shows the ad later, as apps do: here 6 s after its load.
        val showAt = System.currentTimeMillis() + 6_000
        waitFor { System.currentTimeMillis() >= showAt }
        ad.show()
        // endsWith matches both "revenue" and "no revenue"; the next line demands exactly one
        // entry, and a positive one.
        waitFor { events.any { it.endsWith("revenue") } }
        assertEquals(listOf("revenue"), events.filter { it.endsWith("revenue") })
    }

    @Test
    fun reportOfAShownAdCompletesFalseWhenTheAdIsClosedFirst() {
        startApp()
        val ad = PWInterstitial(activity, "interstitial", listener)
        ad.load()
        waitFor { "loaded" in events }
        ad.show()
        waitFor { "showed" in events }
        // The stand-in's ad is a window, not an activity: the report waits for an activity to resume.
        var sent: Boolean? = null
        // The callback gets whether the report was sent; sent stays null until it runs.
        ad.reportAd(PWAdReport("app@example.com")) { sent = it }
        close()
        waitFor { sent != null }
        assertEquals(false, sent)
    }

    @Test
    fun pmInterstitialScreenRecreatedBySystemStillShowsItsAd() {
        // pm_interstitial is a Mock interstitial of example-app's PM config: it shows in the SDK's own activity.
        PlaywireMobileAds.isInitialized = false
        // Uses the default app, whose config has the PM unit, rather than fullscreen-app.
        assertEquals(true to null, start())
        val ad = PWInterstitial(activity, "pm_interstitial", listener)
        ad.load()
        waitFor { "loaded" in events }
        ad.show()
        // The system recreates the screen, e.g. on a change it does not handle in place (a new locale).
        val screen = Robolectric.buildActivity(PWFullScreenAdActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().recreate().get()
        // The click goes to the recreated instance, so it passes only if the ad survived
        // recreation.
        screen.adPlayerView.countdownCloseButton!!.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("loaded", "showed", "dismissed"), events)
    }

    @Test
    fun appOpenAdLoadedMoreThanFourHoursAgoIsNotShownAndReloads() {
        startApp()
        val ad = PWAppOpenAd(activity.application, "app_open", listener).apply { autoReloadOnExpiration = true }
        ad.load()
        waitFor { "loaded" in events }
        // The ad counts its 4 hours from the load request, on the wall clock.
        ad.loadRequestTimestamp = ad.loadRequestTimestamp!! - Duration.ofHours(Constants.AppOpenAdExpirationTimeInHours).toMillis() - 1
        events.clear()
        ad.show(activity)
        // events was cleared before show(), yet "loaded" comes first in the expected list: the
        // expired ad loads again before it shows.
        waitFor { "impression" in events }
        assertEquals(listOf("loaded", "showed", "impression"), events)
    }
}
