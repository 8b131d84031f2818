/*
 * Declares the analytics steps for one ad slot: a slot state is set, then refreshes, full loads,
 * bidder and ad network load starts and ends, impressions and clicks are tracked.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.PWAdServerType

internal interface AnalyticsAdSlotManager {
    fun setAdSlotState(adSlotState: AnalyticsAdSlotState)
    fun trackRefresh()
    fun trackFullAdLoadStart()
    fun trackBidderAdLoadStart(bidderType: PWAdServerType)
    fun trackBidderAdLoadEnd(bidderType: PWAdServerType)
    fun trackAdNetworkAdLoadStart()
    fun trackAdNetworkAndFullAdLoadEnd(success: Boolean, source: String? = null)
    fun trackAdLoadToImpression(revenue: Double)
    fun trackAdClick()
}
