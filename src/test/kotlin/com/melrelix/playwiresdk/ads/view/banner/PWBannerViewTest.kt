/*
 * Tests PWBannerView against the served "banner-app" config: GAM and AppLovin fills, XML autoload,
 * precondition failures, the manual refresh rate and native rendering. listener records each
 * callback in order, and revenueListener keeps the last revenue. Because revenue is set last,
 * several tests wait on it as the sign that a load has finished. banner() attaches the view as the
 * activity's content before any load.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.R
import com.melrelix.playwiresdk.SdkTestBase
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.PWLoadParams
import com.melrelix.playwiresdk.ads.view.PWViewAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PWBannerViewTest : SdkTestBase() {
    /** What the app's listeners heard, in order. */
    private val events = mutableListOf<String>()
    /**
     * Only failures set this; the precondition test reads its code and metadata.
     */
    private var error: PWAdError? = null
    /**
     * Stays null until the first paid event, so waiting on it waits for the whole load.
     */
    private var revenue: PWAdRevenue? = null

    private val listener = object : PWViewAd.Listener {
        override fun onViewAdLoaded(ad: PWViewAd) { events += "loaded" }
        override fun onViewAdFailedToLoad(ad: PWViewAd, error: PWAdError) { events += "failed"; this@PWBannerViewTest.error = error }
        override fun onViewAdImpression(ad: PWViewAd) { events += "impression" }
    }
    private val revenueListener = object : PWViewAd.RevenueListener {
        override fun onViewAdRevenuePaid(ad: PWViewAd, revenue: PWAdRevenue) { this@PWBannerViewTest.revenue = revenue }
    }

    @After
    fun clearTargeting() {
        // PlaywireSDK.targeting belongs to the whole SDK; without this, the key added in one test
        // would show up in the ad requests of later tests.
        PlaywireSDK.targeting.clear()
    }

    private fun banner(name: String) = PWBannerView(activity, name, listener).also {
        it.revenueListener = revenueListener
        // Setting it as the content view puts the banner in the window before the test calls
        // load().
        activity.setContentView(it)
    }

    @Test
    fun loadsThroughGamWithTheSdksTheAdsTheLoadsAndTheConfigsTargeting() {
        start(appId = "banner-app")
        PlaywireSDK.targeting.add(mapOf("app_key" to "sdk"))
        val banner = banner("banner")
        banner.targeting.setClientTag("fan", 1)
        banner.load(PWLoadParams().withTargeting(mapOf("load_key" to "load")))
        waitFor { revenue != null }

        assertEquals(listOf("loaded", "impression"), events)
        assertEquals(PWAdRevenue("Google Ad Manager", 0.01, "USD"), revenue)
        // Keys come sorted and merged from all four sources: app_key from the SDK, cust_cli_tag_1
        // from setClientTag("fan", 1), load_key from the load params, and sitecont_cat from the
        // unit's config.
        assertEquals(listOf("Test banner ad\n/1024/banner-app/banner\n" +
            "app_key=sdk, cust_cli_tag_1=fan, load_key=load, sitecont_cat=games,puzzle"), shown(banner))
    }

    @Test
    fun aBannerFromXmlAttributesAutoloadsThroughAppLovinWhenItsRatioIsOne() {
        start(appId = "banner-app")
        val attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.ad_unit_name, "applovin_banner")
            .addAttribute(R.attr.autoload, "true")
            .build()
        // The listener is set after construction, and no load() is called: the autoload attribute
        // starts the load.
        val banner = PWBannerView(activity, attributes).also { it.listener = listener }
        activity.setContentView(banner)
        waitFor { "impression" in events }

        assertEquals(listOf("loaded", "impression"), events)
        // The message argument prints what was shown if the check fails.
        assertTrue(shown(banner).toString(), shown(banner).single().contains("max-banner-320x50"))
    }

    @Test
    fun aNameTheConfigLacksOrAUnitWithoutSizesFailsOnThePrecondition() {
        start(appId = "banner-app")
        // Both the unknown name and the unit without sizes must fail the same way: one "failed",
        // with no load attempted.
        for (name in listOf("no_such_unit", "sizeless_banner")) {
            events.clear()
            banner(name).load()
            waitFor { events.isNotEmpty() }
            assertEquals(name, listOf("failed"), events)
            assertEquals(PWAdErrorCode.PRECONDITION_FAILED, error?.code)
            assertEquals(mapOf("error" to "ad not prepared to be loaded"), error?.metadata)
        }
    }

    @Test
    fun aManualRefreshBeforeTheUnitsManualTimeIsRefusedAndOneAfterItLoads() {
        start(appId = "banner-app")
        val banner = banner("banner")
        banner.load()
        waitFor { events.count { it == "loaded" } == 1 }

        // The first manual refresh has no earlier one to wait for; the next must wait 2 s (the unit's rate).
        banner.refresh()
        waitFor { events.count { it == "loaded" } == 2 }
        banner.refresh()
        // Allows 300 ms for a refused refresh to turn into a load; none may come.
        val settled = System.currentTimeMillis() + 300
        waitFor { System.currentTimeMillis() > settled }
        assertEquals(2, events.count { it == "loaded" })

        // Waits just past the unit's 2 s manual rate, so this refresh is allowed.
        Thread.sleep(2100)
        banner.refresh()
        waitFor { events.count { it == "loaded" } == 3 }
        assertEquals(3, events.count { it == "loaded" })
    }

    @Test
    fun a320x50UnitWithIncludeNativeRendersTheNativeLayoutWhenANativeAdFills() {
        start(appId = "banner-app")
        val banner = banner("native_banner")
        banner.load()
        waitFor { revenue != null }

        assertEquals(listOf("loaded", "impression"), events)
        val native = banner.getChildAt(0) as NativeAdView
        assertEquals("Test native ad: /1024/banner-app/native_banner",
            native.findViewById<TextView>(R.id.pw_ad_headline).text.toString())
        // The headline must also be registered as the NativeAdView's headline view, not just
        // present in its layout.
        assertEquals(native.findViewById<View>(R.id.pw_ad_headline), native.headlineView)
    }
}
