/*
 * Renders a native ad into a layout that the app supplies. PWNativeView asks the factory for an
 * ExampleNativeContentView, fills the views it exposes, and passes the ad's data through
 * `didSetAdContent`. `native()` adds the ad view to the activity's column, loads it, and waits
 * until either a failure arrives or both the content and the revenue have come. It then prints
 * what each slot shows and taps the call to action before destroying the view. The factory keeps
 * the content view it built, because the caller has no other way to reach it.
 */
package com.melrelix.example

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeView
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewContent
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewContentView
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewFactory

/** The example app's own native ad layout: plain views that the SDK fills. */
class ExampleNativeContentView(context: Context) : LinearLayout(context), PWNativeViewContentView {
    /**
     * The SDK fills these views; their top-to-bottom order on screen comes from the list in
     * `init`, not from the order they are declared in.
     */
    override val headlineTextView = TextView(context)
    /**
     * The app sets this label itself, so it reads "Ad" whatever the ad's content is.
     */
    override val adAttributionView = TextView(context).apply { text = "Ad" }
    override val mediaView = FrameLayout(context)
    override val callToActionButton = Button(context)
    override val bodyTextView = TextView(context)
    override val iconImageView = ImageView(context)
    override val advertiserTextView = TextView(context)
    override val starRatingView = FrameLayout(context)
    /**
     * Null until the SDK calls `didSetAdContent`; `native()` polls it to know when the content has
     * arrived.
     */
    var content: PWNativeViewContent? = null

    init {
        orientation = VERTICAL
        // Attribution goes at the top and the call-to-action button at the bottom.
        listOf(adAttributionView, iconImageView, headlineTextView, advertiserTextView, starRatingView, bodyTextView,
            mediaView, callToActionButton).forEach { addView(it) }
    }

    /**
     * Keeps the content so `native()` can read the values that have no view text, such as the star
     * rating and the media aspect ratio.
     */
    override fun didSetAdContent(adContent: PWNativeViewContent) { content = adContent }
}

/** native:NAME — a PWNativeView that renders into the app's own content view; taps its call to action. */
internal fun ExampleRun.native(name: String) {
    // Set only when the factory is called; it stays null if the SDK never asks for a content view.
    var contentView: ExampleNativeContentView? = null
    var done = false
    val factory = object : PWNativeViewFactory {
        // `also` records the new view before handing it to the SDK.
        override fun createAdContentView() = ExampleNativeContentView(activity).also { contentView = it }
    }
    val view = PWNativeView(activity, name, factory, object : PWViewAd.Listener {
        override fun onViewAdLoaded(ad: PWViewAd) = say("native loaded")
        override fun onViewAdFailedToLoad(ad: PWViewAd, error: PWAdError) {
            say("native failed: ${error.code} ${error.message}")
            done = true
        }
        override fun onViewAdImpression(ad: PWViewAd) = say("native impression")
        override fun onViewAdClicked(ad: PWViewAd) = say("native click")
        override fun onViewAdOpened(ad: PWViewAd) = say("native opened")
        override fun onViewAdClosed(ad: PWViewAd) = say("native closed")
    })
    // Set before `load()`, so a revenue callback that arrives while loading is already counted.
    var paid = false
    view.revenueListener = object : PWViewAd.RevenueListener {
        override fun onViewAdRevenuePaid(ad: PWViewAd, revenue: PWAdRevenue) {
            say("native revenue: ${revenue.value} ${revenue.currency} from ${revenue.network}")
            paid = true
        }
    }
    activity.column.addView(view)
    view.load()
    // A fill that never reports revenue still waits out the full 30 s.
    waitFor(30) { done || (contentView?.content != null && paid) }

    // When no content view was made (failed load or timeout), nothing is printed or tapped.
    contentView?.let {
        // Marks any slot the SDK left INVISIBLE or GONE, for example "headline='Sale' (hidden)".
        fun shown(v: View) = if (v.visibility == View.VISIBLE) "" else " (hidden)"
        say("native rendered: headline='${it.headlineTextView.text}'${shown(it.headlineTextView)}")
        say("native rendered: body='${it.bodyTextView.text}'${shown(it.bodyTextView)}")
        say("native rendered: advertiser='${it.advertiserTextView.text}'${shown(it.advertiserTextView)}")
        say("native rendered: callToAction='${it.callToActionButton.text}'${shown(it.callToActionButton)}")
        say("native rendered: icon=${it.iconImageView.drawable != null}${shown(it.iconImageView)}")
        // Prints the class name of the first child the SDK placed in `mediaView`, or null if it
        // added none.
        say("native rendered: media=${it.mediaView.getChildAt(0)?.javaClass?.simpleName}${shown(it.mediaView)}")
        say("native rendered: starRating=${it.content?.starRating}${shown(it.starRatingView)}")
        say("native rendered: mediaAspectRatio=${it.content?.mediaAspectRatio}")
        // The tap goes through the app's own button, so any click callbacks print after the
        // rendered lines.
        it.callToActionButton.performClick()
    }
    view.destroy()
}
