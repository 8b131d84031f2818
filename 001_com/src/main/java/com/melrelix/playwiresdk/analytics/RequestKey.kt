/*
 * Identifies one request together with its session and that session's sampling ticket.
 */
package com.melrelix.playwiresdk.analytics

data class RequestKey(
    val requestId: String,
    val sessionId: String,
    val sessionSamplingTicket: Double,
)
