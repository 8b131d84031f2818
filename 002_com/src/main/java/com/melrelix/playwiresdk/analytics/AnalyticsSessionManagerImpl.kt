/*
 * Manages a user id and a time-limited analytics session, restoring both from the key-value store
 * at construction and writing each new value back. The user id is created on its first read if
 * none was stored. Reading sessionId reuses the stored session while it is within the timeout, and
 * otherwise starts a new session, draws a fresh sampling ticket and logs a session start. Only
 * sessionId refreshes the ticket, so it should be read before sessionSamplingTicket.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.misc.KeyValueStore
import com.melrelix.playwiresdk.misc.KeyValueStoreImpl
import com.melrelix.playwiresdk.misc.UUIDUtils

/**
 *  A class to manage analytics sessions
 *  NOT thread safe!
 */
internal class AnalyticsSessionManagerImpl(
    private val analyticsLogger: AnalyticsLogger = AnalyticsLoggerImpl.shared,
    private val store: KeyValueStore = KeyValueStoreImpl.shared
): AnalyticsSessionManager {
    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_SESSION_START_TIME = "session_start_time"
        private const val KEY_SESSION_SAMPLING_TICKET = "session_sampling_ticket"

        private const val SESSION_TIMEOUT_MS: Int = 30 * 60 * 1000 // 30 minutes
        val shared: AnalyticsSessionManager by lazy {
            AnalyticsSessionManagerImpl()
        }
    }

    private var userIdValue: String? = null

    override val userId: String
        get(): String {
            return userIdValue ?: run {
                val newUserId = UUIDUtils.prefixed("app_user")

                userIdValue = newUserId
                // Persisting the id lets init restore the same user id in a later instance.
                store.setString(KEY_USER_ID, newUserId)

                return newUserId
            }
        }

    private var sessionIdValue: String? = null
    private var sessionStartTime: Long? = null
    private var _sessionSamplingTicket: Double = 0.0
    override val sessionSamplingTicket: Double
        get() = _sessionSamplingTicket

    init {
        userIdValue = store.getString(KEY_USER_ID)
        sessionIdValue = store.getString(KEY_SESSION_ID)
        // A stored 0 means no start time was saved, and getValidSessionId then treats the restored
        // session as expired.
        sessionStartTime = store.getLong(KEY_SESSION_START_TIME, 0)?.takeIf { it != 0L }
        // The ticket is persisted as a Float, so a restored value loses precision; a stored 0
        // becomes 0.0.
        _sessionSamplingTicket = store.getFloat(KEY_SESSION_SAMPLING_TICKET, 0f)?.takeIf { it != 0f }?.toDouble() ?: 0.0
    }

    override val sessionId: String
        get(): String {
            // Only the path that creates a new session logs a start event; reusing a valid session
            // logs nothing.
            return getValidSessionId() ?: run {
                val newSessionId = generateNewSessionId()

                // Log Session Start Event
                analyticsLogger.logSessionStart(newSessionId)

                return newSessionId
            }
        }

    private fun getValidSessionId(): String? {
        val sessionId = sessionIdValue ?: return null

        val sessionStartTime = sessionStartTime

        // The timeout counts from the session's start, not its last use: a session started at
        // 1,000,000 ms is still valid when read at 2,800,000 ms, exactly 30 minutes later, and one
        // millisecond after that a new session begins.
        val validSession = sessionStartTime != null &&
                (System.currentTimeMillis() - sessionStartTime) <= SESSION_TIMEOUT_MS

        return if (validSession) { sessionId } else { null }
    }

    private fun generateNewSessionId(): String {
        val newSessionId = UUIDUtils.prefixed("app_session")
        val newSessionStartTime = System.currentTimeMillis()

        sessionIdValue = newSessionId
        sessionStartTime = newSessionStartTime
        // Math.random gives a value in [0, 1), drawn only when a new session begins.
        _sessionSamplingTicket = Math.random()

        store.setString(KEY_SESSION_ID, newSessionId)
        store.setLong(KEY_SESSION_START_TIME, newSessionStartTime)
        store.setFloat(KEY_SESSION_SAMPLING_TICKET, _sessionSamplingTicket.toFloat())

        return newSessionId
    }
}
