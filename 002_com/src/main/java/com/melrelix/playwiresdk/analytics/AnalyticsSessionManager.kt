/*
 * Exposes a persistent user id plus the current session's id and sampling ticket.
 */
package com.melrelix.playwiresdk.analytics

interface AnalyticsSessionManager {
    val userId: String
    val sessionId: String
    val sessionSamplingTicket: Double
}
