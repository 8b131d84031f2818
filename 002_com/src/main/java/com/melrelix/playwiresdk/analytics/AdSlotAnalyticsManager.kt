/*
 * Tracks one ad slot's load lifecycle for analytics. A full-load start creates an
 * AdUnitRequestTracker under a fresh request key, and bidder and ad-network calls forward their
 * timings to it. The load end logs the response and load timings, and the impression logs revenue
 * and timings and then drops the tracker. Calls must follow that order: any call before a load
 * start, or after the impression, does nothing.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.PlaywireSDK

class AdSlotAnalyticsManager(
    private val requestKeyProvider: RequestKeyProvider? = PlaywireSDK.sessionManager as RequestKeyProvider?,
    private var adSlotState: AdSlotState
) : AdSlotAnalyticsManagerInterface {
    private var requestTracker: AdUnitRequestTracker? = null
    private val analyticsLogger: AnalyticsLogger get() = AnalyticsLogger.shared

    override fun trackRefresh() {
        // The state is replaced by a copy, so later request, response and impression logs carry
        // the raised count.
        adSlotState = adSlotState.copy(refreshCount = adSlotState.refreshCount + 1)
    }

    override fun trackFullAdLoadStart() {
        // Without a key provider no tracker is ever made.
        val requestKeyProvider = requestKeyProvider ?: return

        val rt = AdUnitRequestTracker(adSlotState.adUnitAlias, adSlotState.adNetworkType, requestKeyProvider.newRequestKey())
        rt.trackFullAdLoadStart()
        requestTracker = rt
        analyticsLogger.logAdRequest(rt.requestKey, adSlotState)
    }

    override fun trackBidderAdLoadStart(bidderType: PWAdServerType) {
        requestTracker?.trackBidderAdLoadStart(bidderType)
    }

    override fun trackBidderAdLoadEnd(bidderType: PWAdServerType) {
        requestTracker?.trackBidderAdLoadEnd(bidderType)
    }

    override fun trackAdNetworkAdLoadStart() {
        requestTracker?.trackAdNetworkAdLoadStart()
    }

    override fun trackAdNetworkAndFullAdLoadEnd(success: Boolean) {
        val rt = requestTracker ?: return
        rt.trackAdNetworkAndFullAdLoadEnd()
        analyticsLogger.logAdResponse(rt.requestKey, adSlotState, success)
        analyticsLogger.logAdNetworkAndFullAdLoad(rt)
    }

    override fun trackAdLoadToImpression(revenue: Double) {
        val rt = requestTracker ?: return
        rt.trackImpression()
        analyticsLogger.logAdImpression(rt.requestKey, adSlotState, revenue)
        analyticsLogger.logFullAdLoadToImpression(rt)
        requestTracker = null
    }
}
