package com.melrelix.example

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.ads.view.banner.PWBannerView
import org.robolectric.Shadows.shadowOf

/** banner:NAME — a PWBannerView added to the activity; prints what it shows and taps it. */
internal fun ExampleRun.banner(name: String) {
    val view = loadBanner(name)
    // A GMA banner's creative is a page in a WebView: its text is the page's without the tags.
    fun texts(v: View): List<Pair<View, String>> = when (v) {
        is TextView -> listOf(v to v.text.toString())
        is WebView -> listOf(v to shadowOf(v).lastLoadDataWithBaseURL.data.replace(Regex("<[^>]*>"), ""))
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }
    val shown = texts(view)
    shown.forEach { say("banner shows: '${it.second.replace("\n", " | ")}'") }
    shown.firstOrNull()?.first?.performClick()
    view.destroy()
}

/** Adds the banner NAME to the activity, loads it and waits for its fill (or failure), printing its callbacks. */
internal fun ExampleRun.loadBanner(name: String): PWBannerView {
    var done = false
    var paid = false
    val view = PWBannerView(activity, name, object : PWViewAd.Listener {
        override fun onViewAdLoaded(ad: PWViewAd) = say("banner loaded")
        override fun onViewAdFailedToLoad(ad: PWViewAd, error: PWAdError) {
            say("banner failed: ${error.code} ${error.message} ${error.metadata}")
            done = true
        }
        override fun onViewAdImpression(ad: PWViewAd) = say("banner impression")
        override fun onViewAdClicked(ad: PWViewAd) = say("banner click")
        override fun onViewAdOpened(ad: PWViewAd) = say("banner opened")
        override fun onViewAdClosed(ad: PWViewAd) = say("banner closed")
    })
    view.revenueListener = object : PWViewAd.RevenueListener {
        override fun onViewAdRevenuePaid(ad: PWViewAd, revenue: PWAdRevenue) {
            say("banner revenue: ${revenue.value} ${revenue.currency} from ${revenue.network}")
            paid = true
        }
    }
    activity.column.addView(view)
    view.load()
    waitFor(30) { done || paid }
    return view
}
