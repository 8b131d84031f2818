package com.melrelix.example

import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.ads.view.banner.PWBannerView
import com.melrelix.playwiresdk.security.PWAdReport
import com.melrelix.playwiresdk.security.PWAdReportIssue

/** report:NAME — loads the banner NAME, then reports it as the app's user would; prints whether the report was sent. */
internal fun ExampleRun.report(name: String) {
    var done = false
    val view = PWBannerView(activity, name, object : PWViewAd.Listener {
        override fun onViewAdLoaded(ad: PWViewAd) = say("banner loaded")
        override fun onViewAdFailedToLoad(ad: PWViewAd, error: PWAdError) {
            say("banner failed: ${error.code} ${error.message} ${error.metadata}")
            done = true
        }
        override fun onViewAdImpression(ad: PWViewAd) = say("banner impression")
        override fun onViewAdClicked(ad: PWViewAd) = say("banner click")
    })
    view.revenueListener = object : PWViewAd.RevenueListener {
        override fun onViewAdRevenuePaid(ad: PWViewAd, revenue: PWAdRevenue) {
            say("banner revenue: ${revenue.value} ${revenue.currency} from ${revenue.network}")
            done = true
        }
    }
    activity.column.addView(view)
    view.load()
    waitFor(30) { done }

    val report = PWAdReport("user@example.com", submittedByWebsiteOwner = true)
        .flag(PWAdReportIssue.OFFENSIVE_OR_ADULT_CONTENT)
        .flag(PWAdReportIssue.SCAM_OR_MISLEADING_CLAIM)
        .withAdditionalDetails("The ad promises a prize that does not exist")
    var sent: Boolean? = null
    view.reportAd(report) { sent = it }
    waitFor(30) { sent != null }
    say("report: sent=$sent")
    view.destroy()
}
