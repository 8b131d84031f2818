/*
 * Times each stage of an ad slot's request cycle and passes the results to the analytics logger.
 * trackFullAdLoadStart opens a cycle with a new request key and starts the full-load and
 * impression timers. trackAdNetworkAndFullAdLoadEnd stops the load timers and logs the response
 * and durations. trackAdLoadToImpression logs the impression, moves key and state into
 * pendingClickParams and clears the key, so clicks are reported against that impression. Without a
 * prior setAdSlotState, most calls only log a warning.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.logger.Logger
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.warning
import com.melrelix.playwiresdk.misc.TimeProvider
import com.melrelix.playwiresdk.misc.TimeProviderImpl

internal class AnalyticsAdSlotManagerImpl(
    private val analyticsLogger: AnalyticsLogger = AnalyticsLoggerImpl.shared,
    private val requestKeyProvider: AnalyticsRequestKeyProvider = AnalyticsRequestKeyProviderImpl.shared,
    private val fullAdRequestTracker: AnalyticsRequestTracker = AnalyticsRequestTrackerImpl(),
    private val adNetworkAdRequestTracker: AnalyticsRequestTracker = AnalyticsRequestTrackerImpl(),
    private val bidderRequestTrackers: Map<PWAdServerType, AnalyticsRequestTracker> = mapOf(
        PWAdServerType.Amazon to AnalyticsRequestTrackerImpl()
    ),
    private val impressionRequestTracker: AnalyticsRequestTracker = AnalyticsRequestTrackerImpl(),
    private val timeProvider: TimeProvider = TimeProviderImpl(),
    private val logger: Logger = LoggerImpl.shared,
) : AnalyticsAdSlotManager {
    private var adSlotState: AnalyticsAdSlotState? = null
    private var requestKey: AnalyticsRequestKey? = null
    /**
     * Holds the key and slot state of the last impression after requestKey is cleared; it is
     * replaced only by the next impression.
     */
    private var pendingClickParams: Pair<AnalyticsRequestKey, AnalyticsAdSlotState>? = null

    override fun setAdSlotState(adSlotState: AnalyticsAdSlotState) {
        this.adSlotState = adSlotState
    }

    override fun trackRefresh() {
        val adSlotState = adSlotState
        if (adSlotState == null) {
            logger.warning("analyticsAdSlotState", "adSlotState is nil")
            return
        }
        // The state is replaced by a copy rather than changed in place, e.g. refreshCount 2
        // becomes 3.
        this.adSlotState = adSlotState.copy(
            refreshCount = adSlotState.refreshCount + 1
        )
    }

    override fun trackFullAdLoadStart() {
        // The previous cycle's demand source is cleared before the null check, so the new request
        // log does not carry an old source.
        adSlotState = adSlotState?.copy(demandSource = null)

        val adSlotState = adSlotState
        if (adSlotState == null) {
            logger.warning("analyticsAdSlotState", "adSlotState is nil")
            return
        }

        // Each full load gets a fresh key, replacing any earlier key that never reached an
        // impression.
        requestKey = requestKeyProvider.newRequestKey()

        // One timestamp starts both trackers, so the impression duration is measured from the same
        // moment as the full load.
        val now = timeProvider.now()

        fullAdRequestTracker.trackStart(now)
        impressionRequestTracker.trackStart(now)

        requestKey?.let { analyticsLogger.logAdRequest(it, adSlotState) }
    }

    override fun trackBidderAdLoadStart(bidderType: PWAdServerType) {
        val tracker = bidderRequestTrackers[bidderType] ?: return
        tracker.trackStart(timeProvider.now())
    }

    override fun trackBidderAdLoadEnd(bidderType: PWAdServerType) {
        val tracker = bidderRequestTrackers[bidderType] ?: return
        tracker.trackEnd(timeProvider.now())
    }

    override fun trackAdNetworkAdLoadStart() {
        adNetworkAdRequestTracker.trackStart(timeProvider.now())
    }

    override fun trackAdNetworkAndFullAdLoadEnd(success: Boolean, source: String?) {
        val requestKey = requestKey
        if (requestKey == null) {
            logger.warning("analyticsRequestKey", "requestKey is nil")
            return
        }
        // A null or blank source is recorded as "unknown", e.g. "" or " "; this runs after the key
        // check, so without a key the state keeps its old source.
        adSlotState = adSlotState?.copy(demandSource = source.takeIf { !it.isNullOrBlank() } ?: "unknown")

        val adSlotState = adSlotState
        if (adSlotState == null) {
            logger.warning("analyticsAdSlotState", "adSlotState is nil")
            return
        }

        val now = timeProvider.now()

        fullAdRequestTracker.trackEnd(now)
        adNetworkAdRequestTracker.trackEnd(now)

        // The response is logged for failed loads as well, with success carrying the outcome.
        analyticsLogger.logAdResponse(requestKey, adSlotState, success)

        // Only report bidders that participated in this request cycle.
        val bidsDuration = bidderRequestTrackers
            .mapValues { it.value.duration ?: 0 }
            .filterValues { it != 0L }

        analyticsLogger.logAdNetworkAndFullAdLoad(
            requestKey,
            adSlotState,
            bidsDuration,
            adNetworkAdRequestTracker.duration,
            fullAdRequestTracker.duration,
        )
    }

    override fun trackAdLoadToImpression(revenue: Double) {
        val requestKey = requestKey
        if (requestKey == null) {
            logger.warning("analyticsRequestKey", "requestKey is nil")
            return
        }
        val adSlotState = adSlotState
        if (adSlotState == null) {
            logger.warning("analyticsAdSlotState", "adSlotState is nil")
            return
        }

        // The impression timer was started in trackFullAdLoadStart, so its duration covers the
        // full load plus the time until impression.
        impressionRequestTracker.trackEnd(timeProvider.now())

        analyticsLogger.logAdImpression(requestKey, adSlotState, revenue)

        // The load-to-impression event is logged only when the tracker yields a duration.
        impressionRequestTracker.duration?.let { duration ->
            analyticsLogger.logFullAdLoadToImpression(requestKey, adSlotState, duration)
        }

        pendingClickParams = requestKey to adSlotState
        // With the key cleared, a second impression call in the same cycle warns and logs nothing
        // until the next full load.
        this.requestKey = null
    }

    override fun trackAdClick() {
        val params = pendingClickParams
        if (params == null) {
            logger.warning("analyticsPendingClickParams", "pendingClickParams is nil")
            return
        }
        // pendingClickParams is not cleared here, so each repeated click is logged against the
        // same impression.
        analyticsLogger.logAdClick(params.first, params.second)
    }
}
