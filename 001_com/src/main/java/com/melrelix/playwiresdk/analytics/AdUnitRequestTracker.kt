package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import java.util.concurrent.ConcurrentHashMap

/**
 * AdUnitRequestTracker manages ad slot request tracking and performance measurement:
 *
 * 1. Ad Request Tracking Owns all ad request-specific data including:
 * - Request keys
 * - Thread-safe timing measurements for ad loading processes
 * - Performance metrics for ad network and full ad loads
 * 2. Ad Network Performance Monitoring The ad network type and the ad request timelines
 * are exposed for analytics logging.
 */
class AdUnitRequestTracker(
    val adUnitAlias: String,
    val adNetworkType: PWAdNetworkType?,
    val requestKey: RequestKey
) {
    // ========== Container for Timing Calculations ==========

    /**
     * Timing calculations derived from the private timestamps, stored as nullable Longs:
     *
     * 1. fullAdLoadDuration
     *
     *   When: Calculated in trackAdNetworkAndFullAdLoadEnd(), only if both start times are set
     *   Calculation: currentTime - fullAdLoadStartTime
     *   Represents: Total time to load the ad from start to network completion
     *
     * 2. adNetworkAdLoadDuration
     *
     *   When: Calculated in trackAdNetworkAndFullAdLoadEnd(), only if both start times are set
     *   Calculation: currentTime - adNetworkAdLoadStartTime
     *   Represents: Time spent on actual ad network loading
     *
     * 3. adImpressionDuration
     *
     *   When: Calculated in trackImpression()
     *   Calculation: currentTime - fullAdLoadStartTime
     *   Represents: Time from initial request to impression
     */
    private var fullAdLoadStartTime: Long? = null
    /**
     * This stays null unless both start times were set when the load ended.
     */
    var fullAdLoadDuration: Long? = null
        private set

    private var adNetworkAdLoadStartTime: Long? = null
    var adNetworkAdLoadDuration: Long? = null
        private set

    // ========== Bidder Tracking ==========

    // Thread-safe storage for active bidder start times
    private val bidderStartTimes = ConcurrentHashMap<PWAdServerType, Long>()

    // Thread-safe storage for completed bidder durations
    val bidderDurations = ConcurrentHashMap<PWAdServerType, Long>()

    // ========== Impression  ==========

    var adImpressionDuration: Long? = null
        private set

    // ========== Public Tracking Methods (external) ==========

    /** Marks the start of the full ad loading process */
    fun trackFullAdLoadStart() {
        // Calling this again restarts the timer. adImpressionDuration is also measured from this
        // time.
        fullAdLoadStartTime = System.currentTimeMillis()
    }

    /** Marks when ad network loading begins */
    fun trackAdNetworkAdLoadStart() {
        adNetworkAdLoadStartTime = System.currentTimeMillis()
    }

    /**
     * Tracks when a specific header bidder begins loading
     *
     * @param bidderType The type of bidder starting the load
     */
    fun trackBidderAdLoadStart(bidderType: PWAdServerType) {
        // A repeated start for the same bidder overwrites the earlier time.
        bidderStartTimes[bidderType] = System.currentTimeMillis()
    }

    /**
     * Tracks when a specific header bidder completes loading
     *
     * @param bidderType The type of bidder completing the load
     */
    fun trackBidderAdLoadEnd(bidderType: PWAdServerType) {
        val endTime = System.currentTimeMillis()
        // An end without a matching start records nothing. Because the start is removed below, a
        // second end for the same bidder is also ignored and keeps the first duration. For
        // example, a start at 1000 and an end at 1250 store 250.
        bidderStartTimes[bidderType]?.let { startTime ->
            bidderDurations[bidderType] = endTime - startTime
        }
        // Remove start time after completion to clean up memory
        bidderStartTimes.remove(bidderType)
    }

    /** Marks when both ad network and full load processes have completed */
    fun trackAdNetworkAndFullAdLoadEnd() {
        // Durations are only calculated when both start times are known
        val startTime = fullAdLoadStartTime ?: return
        // If the ad network start was never tracked, neither duration is set, even when the full
        // load start is known.
        val adNetworkStartTime = adNetworkAdLoadStartTime ?: return
        // Both durations share one end time. For example, a full start at 1000, a network start at
        // 1300 and an end at 2000 give 1000 and 700.
        val endTime = System.currentTimeMillis()
        fullAdLoadDuration = endTime - startTime
        adNetworkAdLoadDuration = endTime - adNetworkStartTime
    }

    /** Records when the ad impression occurs (fires) */
    fun trackImpression() {
        val endTime = System.currentTimeMillis()
        // Only the full load start is needed here. Without it, adImpressionDuration stays null.
        fullAdLoadStartTime?.let { startTime -> adImpressionDuration = endTime - startTime }
    }
}
