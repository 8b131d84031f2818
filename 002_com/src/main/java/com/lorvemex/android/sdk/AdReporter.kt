package com.lorvemex.android.sdk

/**
 * Ad reports sent by the app for an ad the user flags.
 */
@LorvemexAPI
class AdReporter {
    /** What the user reports; a null issue flag is left out of the report. */
    @LorvemexAPI
    class Report @LorvemexAPI constructor(
        @LorvemexAPI val emailAddress: String,
        @LorvemexAPI val consentToContact: Boolean,
        @LorvemexAPI val inBannerVideoOrSound: Boolean?,
        @LorvemexAPI val offensiveOrAdultContent: Boolean?,
        @LorvemexAPI val overlapsPageContent: Boolean?,
        @LorvemexAPI val competitiveAdvertiser: Boolean?,
        @LorvemexAPI val scamOrMisleadingClaim: Boolean?,
        @LorvemexAPI val performanceOrBadUX: Boolean?,
        @LorvemexAPI val otherOpportunity: Boolean?,
        @LorvemexAPI val otherOpportunityReason: String?,
    )

    /** Whether a report on a view or a placement finds its WebView through slot matching. */
    @LorvemexAPI
    enum class Mode(val rawValue: UInt) {
        WithoutSlotMatching(0u),
        WithSlotMatching(1u),
    }
}
