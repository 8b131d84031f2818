package com.melrelix.example

import com.melrelix.playwiresdk.security.PWAdReport
import com.melrelix.playwiresdk.security.PWAdReportIssue

/** report:NAME — loads the banner NAME, then reports it as the app's user would; prints whether the report was sent. */
internal fun ExampleRun.report(name: String) {
    val view = loadBanner(name)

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
