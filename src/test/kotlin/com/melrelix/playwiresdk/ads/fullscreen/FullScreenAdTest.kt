package com.melrelix.playwiresdk.ads.fullscreen

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.melrelix.playwiresdk.SdkTestBase
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.fullscreen.appopen.PWAppOpenAd
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PWInterstitial
import com.melrelix.playwiresdk.ads.fullscreen.rewarded.PWRewarded
import com.melrelix.playwiresdk.ads.fullscreen.rewardedinterstitial.PWRewardedInterstitial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FullScreenAdTest : SdkTestBase() {
    private val events = mutableListOf<String>()

    private val listener = object : PWFullScreenAd.Listener, PWFullScreenAd.RevenueListener {
        override fun onFullScreenAdLoaded(ad: PWFullScreenAd) { events += "loaded" }
        override fun onFullScreenAdFailedToLoad(ad: PWFullScreenAd, error: PWAdError) { events += "failed ${error.name}" }
        override fun onFullScreenAdShowedFullScreenContent(ad: PWFullScreenAd) { events += "showed" }
        override fun onFullScreenAdFailedToShowFullScreenContent(ad: PWFullScreenAd, error: PWAdError) {
            events += "failed to show ${error.name}"
        }
        override fun onFullScreenAdDismissedFullScreenContent(ad: PWFullScreenAd) { events += "dismissed" }
        override fun onFullScreenAdImpression(ad: PWFullScreenAd) { events += "impression" }
        override fun onFullScreenAdReward(ad: PWFullScreenAd, type: String, amount: Int) { events += "reward $type $amount" }
        override fun onFullScreenAdRevenuePaid(ad: PWFullScreenAd, revenue: PWAdRevenue) { events += "revenue ${revenue.value}" }
    }

    /** Each kind with the unit it loads and its show(). */
    private fun kinds(): List<Pair<PWFullScreenAd, () -> Unit>> = listOf(
        PWInterstitial(activity, "interstitial", listener).let { it to it::show },
        PWRewarded(activity, "rewarded", listener).let { it to it::show },
        PWRewardedInterstitial(activity, "rewarded_interstitial", listener).let { it to it::show },
        PWAppOpenAd(activity.application, "app_open", listener).let { ad -> ad to { ad.show(activity) } },
    ).onEach { it.first.revenueListener = listener }

    /** Closes the ad's window as a user would: its Close button. */
    private fun close() {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        fun find(view: View): Button? = view as? Button
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachKindLoadsShowsAndReportsDismissed() {
        start()
        for ((ad, show) in kinds()) {
            val rewarded = ad is PWRewarded || ad is PWRewardedInterstitial
            val shown = listOfNotNull("showed", "impression", "revenue 0.01", "reward coins 1".takeIf { rewarded })
            events.clear()
            ad.load()
            waitFor { "loaded" in events }
            assertTrue(ad.isLoaded())
            show()
            waitFor { events.containsAll(shown) }
            close()
            // Revenue and reward may come in either order.
            assertEquals(ad.adUnitName, (listOf("loaded") + shown + "dismissed").sorted(), events.sorted())
            assertEquals(listOf("loaded", "showed"), events.take(2))
            assertEquals("dismissed", events.last())
        }
    }

    @Test
    fun showBeforeLoadReportsFailedToShow() {
        start()
        for ((_, show) in kinds()) show()
        assertEquals(List(4) { "failed to show ${PWAdErrorCode.DISPLAY_ERROR.camelCaseName}" }, events)
    }

    @Test
    fun appOpenAdLoadedMoreThanFourHoursAgoIsNotShownAndReloads() {
        start()
        val ad = PWAppOpenAd(activity.application, "app_open", listener).apply { autoReloadOnExpiration = true }
        ad.load()
        waitFor { "loaded" in events }
        // The ad counts its 4 hours from the load request, on the wall clock.
        ad.loadRequestTimestamp = ad.loadRequestTimestamp!! - Duration.ofHours(4).toMillis() - 1
        events.clear()
        ad.show(activity)
        waitFor { "impression" in events }
        assertEquals(listOf("loaded", "showed", "impression"), events)
    }
}
