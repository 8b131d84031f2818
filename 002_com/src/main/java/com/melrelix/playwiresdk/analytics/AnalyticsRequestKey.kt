package com.melrelix.playwiresdk.analytics

/**
 * Data structure identifying a single analytics request.
 * When starting a new profiled request, create a fresh instance of [AnalyticsRequestKey] and use it for all relevant logger calls
 */
data class AnalyticsRequestKey(
    val requestId: String,
    val sessionId: String,
    val sessionSamplingTicket: Double
)
