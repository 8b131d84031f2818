/*
 * Loads native ads into an app-supplied layout and checks how the SDK fills it. AppContentView
 * exposes plain views as the slots the SDK writes into and records the content handed to
 * didSetAdContent. Each test builds a PWNativeView whose factory captures the created content
 * view, attaches the native view to the activity, loads it, and waits until content, the
 * impression and the revenue have all arrived. The listener stores callbacks as strings in order,
 * so tests can assert on the sequence.
 */
package com.melrelix.playwiresdk.nativead

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.applovin.mediation.MaxStandIn
import com.google.android.gms.ads.internal.Placeholder
import com.google.android.gms.ads.nativead.MediaView
import com.melrelix.playwiresdk.SdkTestBase
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeView
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewContent
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewContentView
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own native layout: plain views, handed to the SDK through its factory. */
internal class AppContentView(context: Context) : LinearLayout(context), PWNativeViewContentView {
    override val headlineTextView = TextView(context)
    override val adAttributionView = TextView(context).apply { text = "Ad" }
    /**
     * The media slot and the star rating slot are empty containers, and the tests expect the SDK
     * to add its own media or rating view as child 0.
     */
    override val mediaView = FrameLayout(context)
    override val callToActionButton = Button(context)
    override val bodyTextView = TextView(context)
    override val iconImageView = ImageView(context)
    override val advertiserTextView = TextView(context)
    override val storeTextView = TextView(context)
    override val priceTextView = TextView(context)
    override val starRatingView = FrameLayout(context)
    /**
     * This stays null until the SDK calls didSetAdContent, and tests poll it to know rendering
     * finished.
     */
    var content: PWNativeViewContent? = null

    init {
        orientation = VERTICAL
        // Views are stacked in this order in the vertical layout. The order affects only how they
        // look, not which slot gets filled.
        listOf(adAttributionView, iconImageView, headlineTextView, advertiserTextView, starRatingView, bodyTextView,
            mediaView, storeTextView, priceTextView, callToActionButton).forEach { addView(it) }
    }

    override fun didSetAdContent(adContent: PWNativeViewContent) { content = adContent }
}

@RunWith(RobolectricTestRunner::class)
class NativeViewTest : SdkTestBase() {
    private val events = mutableListOf<String>()
    private var revenue: PWAdRevenue? = null
    private var contentView: AppContentView? = null

    private val factory = object : PWNativeViewFactory {
        // The factory records the view it creates, so contentView stays null unless the SDK
        // actually asked for a content view.
        override fun createAdContentView() = AppContentView(activity).also { contentView = it }
    }
    private val listener = object : PWViewAd.Listener {
        override fun onViewAdLoaded(ad: PWViewAd) { events += "loaded" }
        // A failure is stored with its code, for example "failed DISPLAY_ERROR", which the
        // no-factory test waits for.
        override fun onViewAdFailedToLoad(ad: PWViewAd, error: PWAdError) { events += "failed ${error.code}" }
        override fun onViewAdImpression(ad: PWViewAd) { events += "impression" }
        override fun onViewAdClicked(ad: PWViewAd) { events += "click" }
    }

    private fun load(view: PWNativeView): PWNativeView {
        // The revenue listener is set before load(), so a revenue event that comes during loading
        // is not missed.
        view.revenueListener = object : PWViewAd.RevenueListener {
            override fun onViewAdRevenuePaid(ad: PWViewAd, revenue: PWAdRevenue) { this@NativeViewTest.revenue = revenue }
        }
        activity.setContentView(view)
        view.load()
        // Content, the impression and the revenue arrive through separate callbacks, so the wait
        // covers all three before any assertion runs.
        waitFor { contentView?.content != null && "impression" in events && revenue != null }
        return view
    }

    @Test
    fun gamNativeAdFillsTheAppsContentView() {
        start(appId = "native-app")
        val view = load(PWNativeView(activity, "native", factory, listener))

        val content = contentView!!
        assertEquals(listOf("loaded", "impression"), events)
        assertTrue(view.isLoaded)
        assertEquals("Test native ad: /1024/native-app/native", content.headlineTextView.text.toString())
        assertEquals("Install", content.callToActionButton.text.toString())
        assertEquals("Google Ad Manager test advertiser", content.advertiserTextView.text.toString())
        assertEquals("Google Play", content.storeTextView.text.toString())
        assertEquals("Free", content.priceTextView.text.toString())
        assertEquals(View.VISIBLE, content.bodyTextView.visibility)
        assertNotNull(content.iconImageView.drawable)
        // For a GAM ad the media slot gets a MediaView that has media content.
        assertNotNull((content.mediaView.getChildAt(0) as MediaView).mediaContent)
        assertEquals(4.5f, (content.starRatingView.getChildAt(0) as RatingBar).rating)
        assertEquals(16f / 9f, content.content!!.mediaAspectRatio)
        // The expected value is the micros amount divided by 1,000,000. For example, 1,500,000
        // micros becomes 1.5 USD.
        assertEquals(PWAdRevenue("Google Ad Manager", Placeholder.VALUE_MICROS / 1_000_000.0, "USD"), revenue)
    }

    @Test
    fun appLovinNativeAdFillsTheAppsContentView() {
        start(appId = "native-app")
        val view = load(PWNativeView(activity, "native_applovin", factory, listener))

        val content = contentView!!
        assertTrue(view.isLoaded)
        assertEquals("AppLovin MAX test ad", content.headlineTextView.text.toString())
        assertEquals("Native ad for ad unit native-app-max-native", content.bodyTextView.text.toString())
        assertEquals("AppLovin", content.advertiserTextView.text.toString())
        assertEquals("Install", content.callToActionButton.text.toString())
        assertNotNull(content.iconImageView.drawable)
        // For an AppLovin ad the media slot gets an ImageView instead of a MediaView.
        assertTrue(content.mediaView.getChildAt(0) is ImageView)
        assertEquals(View.VISIBLE, content.starRatingView.visibility)
        // Slots the ad has no value for are hidden, while the star rating stays visible.
        assertEquals(View.GONE, content.storeTextView.visibility)
        assertEquals(16f / 9f, content.content!!.mediaAspectRatio)
        assertEquals(PWAdRevenue("AppLovin", MaxStandIn.VIEW_AD_REVENUE, "USD"), revenue)

        // A click on the call-to-action button is reported through onViewAdClicked after the load
        // and impression events.
        content.callToActionButton.performClick()
        assertEquals(listOf("loaded", "impression", "click"), events)
    }

    @Test
    fun nativeViewWithoutFactoryFailsToRender() {
        start(appId = "native-app")
        // The layout constructors leave the factory unset: the render reads it, throws, and the
        // load fails with nothing rendered, never reported loaded.
        val view = PWNativeView(activity).apply { adUnitName = "native"; listener = this@NativeViewTest.listener }
        activity.setContentView(view)
        view.load()
        waitFor { "failed DISPLAY_ERROR" in events }

        assertTrue("failed DISPLAY_ERROR" in events)
        assertFalse("loaded" in events)
        assertFalse(view.isLoaded)
        // Child 0 is the native view's container, and it stays empty when rendering fails.
        assertEquals(0, (view.getChildAt(0) as FrameLayout).childCount)
    }
}
