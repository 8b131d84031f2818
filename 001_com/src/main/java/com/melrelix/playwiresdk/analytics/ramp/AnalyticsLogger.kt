/*
 * Defines the analytics callbacks across a request's life: session start, config request and
 * response, ad request, response and impression, and two load timings taken from a request
 * tracker.
 */
package com.melrelix.playwiresdk.analytics.ramp

import com.melrelix.playwiresdk.analytics.AdSlotState
import com.melrelix.playwiresdk.analytics.AdUnitRequestTracker
import com.melrelix.playwiresdk.analytics.RequestKey

interface AnalyticsLogger {
    /**
     * SessionManager calls this each time it creates a new session.
     */
    fun logSessionStart(sessionId: String)

    fun logConfigRequest(requestKey: RequestKey)

    fun logConfigResponse(
        requestKey: RequestKey,
        success: Boolean,
    )

    fun logAdRequest(
        requestKey: RequestKey,
        adSlotState: AdSlotState,
    )

    fun logAdResponse(
        requestKey: RequestKey,
        adSlotState: AdSlotState,
        success: Boolean,
    )

    fun logAdImpression(
        requestKey: RequestKey,
        adSlotState: AdSlotState,
        revenue: Double,
    )

    fun logAdNetworkAndFullAdLoad(requestTracker: AdUnitRequestTracker)

    fun logFullAdLoadToImpression(requestTracker: AdUnitRequestTracker)
}
