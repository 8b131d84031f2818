/*
 * Event payload paired with an optional sampling ticket.
 */
package com.melrelix.playwiresdk.analytics.ramp

internal data class AnalyticsEvent(
    val data: Map<String, Any>,
    val samplingTicket: Double?,
)
