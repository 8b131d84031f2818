package com.melrelix.playwiresdk.security

/**
 * Enumeration of specific issues that can be flagged on an ad report.
 */
enum class PWAdReportIssue {
    IN_BANNER_VIDEO_OR_SOUND,
    OFFENSIVE_OR_ADULT_CONTENT,
    OVERLAPS_PAGE_CONTENT,
    COMPETITIVE_ADVERTISER,
    SCAM_OR_MISLEADING_CLAIM,
    PERFORMANCE_OR_BAD_UX,
    /**
     * Use OTHER when a problem fits none of the categories above.
     */
    OTHER
}
