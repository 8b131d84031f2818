package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.analytics.ramp.RampAnalyticsLogger

/**
 * Manages analytics tracking for an ad slot, handling ad load lifecycle and analytics reporting.
 *
 * @property requestKeyProvider Provider for generating request keys
 * @property adSlotState Current state of the ad slot, including configuration
 */
class AdSlotAnalyticsManager(
    private val requestKeyProvider: RequestKeyProvider? = PlaywireSDK.sessionManager as RequestKeyProvider?,
    private var adSlotState: AdSlotState
) : AdSlotAnalyticsManagerInterface {

    /**
     * Tracks the currently active ad request, if any.
     */
    private var requestTracker: AdUnitRequestTracker? = null

    /**
     * Shared analytics logger instance.
     */
    private val analyticsLogger: RampAnalyticsLogger
        get() = RampAnalyticsLogger.shared

    // ========== External API: Public Methods ==========

    /**
     * Records a refresh event by incrementing the refresh count.
     */
    override fun trackRefresh() {
        // AdSlotState is immutable, so the count is raised by swapping in a copy; later request,
        // response and impression logs carry the new count.
        adSlotState = adSlotState.copy(refreshCount = adSlotState.refreshCount + 1)
    }

    /**
     * Begins ad load from GAM/AdManager and sends it to analytics.
     */
    override fun trackFullAdLoadStart() {
        // Without a request key provider no tracker is ever created, so all per-request tracking
        // and logging below is skipped. Calling this again replaces the current tracker and
        // discards any unfinished request.
        requestKeyProvider?.let { provider ->
            requestTracker = AdUnitRequestTracker(
                adUnitAlias = adSlotState.adUnitAlias,
                adNetworkType = adSlotState.adNetworkType,
                requestKey = provider.newRequestKey()
            ).also { newTracker ->
                newTracker.trackFullAdLoadStart()
                // The same request key is passed to the response and impression logs below.
                analyticsLogger.logAdRequest(
                    requestKey = newTracker.requestKey,
                    adSlotState = adSlotState
                )
            }
        }
    }

    /**
     * Tracks when bidding begins for a specific bidder.
     *
     * @param bidderType The type of bidder starting the bid process
     */
    override fun trackBidderAdLoadStart(bidderType: PWAdServerType) {
        requestTracker?.trackBidderAdLoadStart(bidderType = bidderType)
    }

    /**
     * Tracks when bidding ends for a specific bidder.
     *
     * @param bidderType The type of bidder ending the bid process
     */
    override fun trackBidderAdLoadEnd(bidderType: PWAdServerType) {
        requestTracker?.trackBidderAdLoadEnd(bidderType = bidderType)
    }

    /**
     * Tracks when an ad load begins from the ad network.
     */
    override fun trackAdNetworkAdLoadStart() {
        requestTracker?.trackAdNetworkAdLoadStart()
    }

    /**
     * Marks the completion of both the ad network load and GAM/AdManager load requests.
     *
     * @param success Whether the ad load was successful; passed on to the ad response log
     */
    override fun trackAdNetworkAndFullAdLoadEnd(success: Boolean) {
        requestTracker?.let { tracker ->
            tracker.trackAdNetworkAndFullAdLoadEnd()

            // This is logged even when success is false, and the tracker is kept, so a later
            // impression can still be logged against the same key.
            analyticsLogger.logAdResponse(
                requestKey = tracker.requestKey,
                adSlotState = adSlotState,
                success = success
            )

            // The durations on the tracker stay null if either start time was never recorded.
            analyticsLogger.logAdNetworkAndFullAdLoad(requestTracker = tracker)
        }
    }

    /**
     * Marks the completion of an ad load and records an impression event with revenue attribution.
     *
     * @param revenue The revenue value associated with the impression
     */
    override fun trackAdLoadToImpression(revenue: Double) {
        requestTracker?.let { tracker ->
            tracker.trackImpression()

            analyticsLogger.logAdImpression(
                requestKey = tracker.requestKey,
                adSlotState = adSlotState,
                revenue = revenue
            )

            analyticsLogger.logFullAdLoadToImpression(requestTracker = tracker)
            // Clearing the tracker ends the request. Further calls do nothing until
            // trackFullAdLoadStart runs again, so a second impression is not logged.
            requestTracker = null
        }
    }
}
