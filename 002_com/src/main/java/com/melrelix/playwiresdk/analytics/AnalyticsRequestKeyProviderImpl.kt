/*
 * Builds each request key from a newly generated request id plus the session manager's current
 * session id and sampling ticket.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.misc.UUIDUtils

class AnalyticsRequestKeyProviderImpl(
    private val sessionManager: AnalyticsSessionManager = AnalyticsSessionManagerImpl.shared
): AnalyticsRequestKeyProvider {
    /**
     * Arguments are evaluated in the order written, so reading sessionId first may start a new
     * session and redraw the ticket that is read next.
     */
    override fun newRequestKey(): AnalyticsRequestKey =
        AnalyticsRequestKey(
            requestId = UUIDUtils.prefixed("app_request"),
            sessionId = sessionManager.sessionId,
            sessionSamplingTicket = sessionManager.sessionSamplingTicket
        )

    companion object {
        val shared: AnalyticsRequestKeyProvider by lazy {
            AnalyticsRequestKeyProviderImpl()
        }
    }
}
