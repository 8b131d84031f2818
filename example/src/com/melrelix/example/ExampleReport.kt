package com.melrelix.example

import android.os.Looper
import com.melrelix.playwiresdk.security.PWAdReport
import com.melrelix.playwiresdk.security.PWAdReportIssue
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** report:NAME — loads the banner NAME, then reports it as the app's user would; prints whether the report was sent. */
internal fun ExampleRun.report(name: String) {
    val view = loadBanner(name)

    val report = PWAdReport("user@example.com", submittedByWebsiteOwner = true)
        .flag(PWAdReportIssue.OFFENSIVE_OR_ADULT_CONTENT)
        .flag(PWAdReportIssue.SCAM_OR_MISLEADING_CLAIM)
        .withAdditionalDetails("The ad promises a prize that does not exist")
    var sent: Boolean? = null
    view.reportAd(report) { sent = it }
    // The report gives up 7 s after its script was evaluated: here the main looper's clock follows the wall clock.
    val end = System.currentTimeMillis() + 30_000
    while (sent == null && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    say("report: sent=$sent")
    view.destroy()
}
