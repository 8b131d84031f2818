/*
 * Declares the analytics calls for session start, config requests and the ad lifecycle from
 * request through impression and click. Base parameters, orientation and country code are set
 * through separate calls from the per-event logging methods.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.PWAdServerType

internal interface AnalyticsLogger {
    fun configureBaseParams(userId: String, publisherId: String, appId: String, screenOrientation: Int)
    fun setScreenOrientation(screenOrientation: Int)
    fun setCountryCode(code: String)

    fun logSessionStart(sessionId: String)
    fun logConfigRequest(requestKey: AnalyticsRequestKey)
    fun logConfigResponse(requestKey: AnalyticsRequestKey, success: Boolean)
    fun logAdRequest(requestKey: AnalyticsRequestKey, adSlotState: AnalyticsAdSlotState)
    fun logAdResponse(requestKey: AnalyticsRequestKey, adSlotState: AnalyticsAdSlotState, success: Boolean)
    fun logAdImpression(requestKey: AnalyticsRequestKey, adSlotState: AnalyticsAdSlotState, revenue: Double)
    /**
     * Bidder durations are keyed by ad server type, while the ad network and full load durations
     * are nullable, so an implementation must allow either to be absent.
     */
    fun logAdNetworkAndFullAdLoad(requestKey: AnalyticsRequestKey, adSlotState: AnalyticsAdSlotState, bidderDurations: Map<PWAdServerType, Long>, adNetworkAdLoadDuration: Long?, fullAdLoadDuration: Long?)
    fun logFullAdLoadToImpression(requestKey: AnalyticsRequestKey, adSlotState: AnalyticsAdSlotState, duration: Long)
    fun logAdClick(requestKey: AnalyticsRequestKey, adSlotState: AnalyticsAdSlotState)
}
