/*
 * Checks that header bidding reaches the ad requests: each test starts the SDK with "bidding-app",
 * loads an ad unit, and inspects the text the shown ad renders, which carries its request's
 * targeting. The tests cover the Amazon key values on a banner, a failed bid that still loads, a
 * price floor formatted the same in any locale, the bid passed as a local extra through AppLovin,
 * and muting reaching both AppLovin and Fyber.
 */
package com.melrelix.playwiresdk.headerbidding

import com.applovin.sdk.AppLovinSdk
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.SdkTestBase
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAd
import com.melrelix.playwiresdk.ads.fullscreen.interstitial.PWInterstitial
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.ads.view.banner.PWBannerView
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The served config of "bidding-app" has an Amazon server config and Amazon bids on its units. */
@RunWith(RobolectricTestRunner::class)
class HeaderBiddingTest : SdkTestBase() {

    private fun startBiddingApp() = assertEquals(true to null, start(appId = "bidding-app"))

    /** Loads a banner of [unit] and returns the text of the GMA placeholder (its request's targeting). */
    private fun loadBanner(unit: String): String {
        // This stays null until one of the two callbacks runs, which lets waitFor tell "not
        // finished yet" apart from a failed load.
        var loaded: Boolean? = null
        val banner = PWBannerView(activity, unit, object : PWViewAd.Listener {
            override fun onViewAdLoaded(ad: PWViewAd) { loaded = true }
            override fun onViewAdFailedToLoad(ad: PWViewAd, error: PWAdError) { loaded = false }
        })
        banner.load()
        waitFor { loaded != null }
        assertEquals(true, loaded)
        // The banner must have loaded before its rendered text is read, and the lines are joined
        // so each test can search one string.
        return shown(banner).joinToString("\n")
    }

    @Test
    fun bannerRequestCarriesTheAmazonBidKeyValues() {
        startBiddingApp()
        val text = loadBanner("banner")
        // The amzn_b value must be 36 characters of hex digits and dashes, a UUID in its text
        // form.
        assertTrue(text, Regex("amzn_b=[0-9a-f-]{36}").containsMatchIn(text))
        assertTrue(text, text.contains("amzn_h=") && text.contains("amznslots=m320x50p1"))
    }

    @Test
    fun aFailedBidStillLoadsTheBannerWithoutItsKeyValues() {
        startBiddingApp()
        // This unit's Amazon bid names no sizes, so the bid request fails.
        val text = loadBanner("banner_no_bid_size")
        // The bid fails, yet the load still succeeds, just without any amzn keys.
        assertFalse(text, text.contains("amzn"))
    }

    @Test
    fun gamRequestAfterAPricedAppLovinWinnerCarriesThePriceFloorWithAPointInAnyLocale() {
        startBiddingApp()
        // MAX's banner pays 0.0015; banner_floor's multiplier 1000 makes the GAM floor 1.50.
        val locale = Locale.getDefault()
        // The German locale uses a comma as its decimal separator, so a locale-dependent format
        // would give "1,50". Restoring the default in finally keeps this from leaking into later
        // tests.
        Locale.setDefault(Locale.GERMANY)
        val text = try { loadBanner("banner_floor") } finally { Locale.setDefault(locale) }
        // The floor is worked out as 0.0015 × 1000 = 1.5, and it is expected with two decimals and
        // a point.
        assertTrue(text, text.contains("price_floor=1.50"))
    }

    @Test
    fun interstitialThroughAppLovinGetsTheBidAsItsLocalExtraParameter() {
        startBiddingApp()
        var loaded: Boolean? = null
        val interstitial = PWInterstitial(activity, "interstitial", object : PWFullScreenAd.Listener {
            override fun onFullScreenAdLoaded(ad: PWFullScreenAd) { loaded = true }
            override fun onFullScreenAdFailedToLoad(ad: PWFullScreenAd, error: PWAdError) { loaded = false }
        })
        interstitial.load()
        waitFor { loaded != null }
        assertEquals(true, loaded)
        interstitial.show()
        // show() opens a dialog, and its decor view holds the rendered creative.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val text = shown(ShadowDialog.getLatestDialog().window!!.decorView).joinToString("\n")
        assertTrue(text, text.contains("local extra amazon_ad_response = DTBAdResponse{network=MAX"))
    }

    @Test
    fun setMutedReachesAppLovinAndFyber() {
        startBiddingApp()
        // The SDK starts muted (the default); unmute first so that muting again shows.
        PlaywireSDK.setMuted(false, activity)
        assertFalse(AppLovinSdk.getInstance(activity).settings.isMuted || InneractiveAdManager.getMuteVideo())
        PlaywireSDK.setMuted(true, activity)
        assertTrue(AppLovinSdk.getInstance(activity).settings.isMuted)
        assertTrue(InneractiveAdManager.getMuteVideo())
    }
}
