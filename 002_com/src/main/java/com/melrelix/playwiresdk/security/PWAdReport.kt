package com.melrelix.playwiresdk.security

/**
 * Represents a report for a potentially unsafe or problematic ad.
 *
 * @property email The contact email for the report.
 * @property submittedByWebsiteOwner Indicates whether the report was submitted by the website owner.
 */
class PWAdReport(
    val email: String,
    val submittedByWebsiteOwner: Boolean = false
) {
    /**
     * A set, so flagging an issue twice keeps one entry, and unflagging an absent issue does
     * nothing.
     */
    private val issues = mutableSetOf<PWAdReportIssue>()
    /**
     * Readable within the module but written only through withAdditionalDetails; each call
     * replaces the previous text.
     */
    internal var additionalDetails: String? = null
        private set

    /** Marks this report with a specific [PWAdReportIssue]. */
    fun flag(issue: PWAdReportIssue): PWAdReport {
        issues.add(issue)
        // Returns the same report so calls can be chained.
        return this
    }

    /** Unflags a [PWAdReportIssue] from this report. */
    fun unflag(issue: PWAdReportIssue): PWAdReport {
        issues.remove(issue)
        return this
    }

    /** Returns true if the given [issue] is part of the report. */
    fun isFlagged(issue: PWAdReportIssue): Boolean = issues.contains(issue)

    /**
     * Adds optional human-readable details to the report.
     *
     * @param details Free-text description of the problem.
     */
    fun withAdditionalDetails(details: String): PWAdReport {
        additionalDetails = details
        return this
    }
}
