/*
 * Declares logging calls for session start, config and ad requests, responses and impressions,
 * mostly keyed by a RequestKey, plus two load-timing reports read from an AdUnitRequestTracker.
 */
package com.melrelix.playwiresdk.analytics

internal interface AnalyticsLoggerInterface {
    fun logSessionStart(sessionId: String)
    fun logConfigRequest(requestKey: RequestKey)
    fun logConfigResponse(requestKey: RequestKey, success: Boolean)
    fun logAdRequest(requestKey: RequestKey, adSlotState: AdSlotState)
    fun logAdResponse(requestKey: RequestKey, adSlotState: AdSlotState, success: Boolean)
    fun logAdImpression(requestKey: RequestKey, adSlotState: AdSlotState, revenue: Double)
    fun logAdNetworkAndFullAdLoad(requestTracker: AdUnitRequestTracker)
    fun logFullAdLoadToImpression(requestTracker: AdUnitRequestTracker)
}
