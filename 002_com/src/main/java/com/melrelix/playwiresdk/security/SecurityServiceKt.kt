/*
 * Maps an app-side ad report onto the Lorvemex report type. Contact fields are copied across, and
 * each flagged issue becomes a boolean field.
 */
@file:JvmName("SecurityServiceKt")

package com.melrelix.playwiresdk.security

import com.lorvemex.android.sdk.AdReporter

/**
 * Converts a [PWAdReport] to a Lorvemex [AdReporter.Report].
 *
 * @return The equivalent Lorvemex [AdReporter.Report].
 */
internal fun PWAdReport.toLorvemexReport(): AdReporter.Report {
    // A flagged issue becomes true and an unflagged one null, never false. For example, a report
    // with only OTHER flagged yields otherOpportunity true and every other issue field null. The
    // consentToContact value is taken from submittedByWebsiteOwner.
    return AdReporter.Report(
        emailAddress = email,
        consentToContact = submittedByWebsiteOwner,
        inBannerVideoOrSound = if (isFlagged(PWAdReportIssue.IN_BANNER_VIDEO_OR_SOUND)) true else null,
        offensiveOrAdultContent = if (isFlagged(PWAdReportIssue.OFFENSIVE_OR_ADULT_CONTENT)) true else null,
        overlapsPageContent = if (isFlagged(PWAdReportIssue.OVERLAPS_PAGE_CONTENT)) true else null,
        competitiveAdvertiser = if (isFlagged(PWAdReportIssue.COMPETITIVE_ADVERTISER)) true else null,
        scamOrMisleadingClaim = if (isFlagged(PWAdReportIssue.SCAM_OR_MISLEADING_CLAIM)) true else null,
        performanceOrBadUX = if (isFlagged(PWAdReportIssue.PERFORMANCE_OR_BAD_UX)) true else null,
        otherOpportunity = if (isFlagged(PWAdReportIssue.OTHER)) true else null,
        otherOpportunityReason = additionalDetails
    )
}
