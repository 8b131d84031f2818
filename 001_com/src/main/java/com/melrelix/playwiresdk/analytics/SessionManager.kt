/*
 * Keeps a persistent user id and a time-limited session in private shared preferences, and builds
 * request keys from them. The constructor reloads the saved values. A session id is reused while
 * it is within thirty minutes of its start; after that it is replaced, given a new random sampling
 * ticket and logged as a session start. Every change is written back with commit, and if the
 * preferences cannot be opened all state lives only in memory.
 */
package com.melrelix.playwiresdk.analytics

import android.content.Context
import android.content.SharedPreferences
import com.melrelix.playwiresdk.analytics.ramp.RampAnalyticsLogger
import com.melrelix.playwiresdk.newUuid

class SessionManager(context: Context) : RequestKeyProvider {
    private var prefs: SharedPreferences? = null
    private var storedUserId: String?
    private var sessionId: String?
    private var sessionStartTime: Long?
    private var sessionSamplingTicket: Double = 0.0

    init {
        prefs =
            try {
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            } catch (_: Exception) {
                null
            }
        storedUserId = prefs?.getString(KEY_USER_ID, null)
        sessionId = prefs?.getString(KEY_SESSION_ID, null)
        // Zero stands for an unset time, so it becomes null and forces a new session.
        sessionStartTime = prefs?.getLong(KEY_SESSION_START_TIME, 0L)?.takeIf { it != 0L }
        sessionSamplingTicket =
            prefs?.getFloat(KEY_SESSION_SAMPLING_TICKET, 0.0f)?.takeIf { it != 0.0f }?.toDouble() ?: 0.0
    }

    /**
     * Arguments run left to right, so sessionId() may renew the session and its ticket before the
     * ticket is read.
     */
    override fun newRequestKey(): RequestKey = RequestKey(newUuid("app_request"), sessionId(), sessionSamplingTicket)

    val userId: String
        get() {
            // Created on the first read and reused afterwards, including after a relaunch.
            storedUserId?.let { return it }
            val newUserId = newUuid("app_user")
            storedUserId = newUserId
            prefs?.edit()?.apply {
                putString(KEY_USER_ID, newUserId)
                commit()
            }
            return newUserId
        }

    private fun sessionId(): String {
        val currentSessionId = getValidSessionId() ?: generateNewSessionId().also {
            // Log session start only when a new session is actually created
            RampAnalyticsLogger.shared.logSessionStart(it)
        }
        return currentSessionId
    }

    private fun getValidSessionId(): String? {
        val currentSessionId = sessionId ?: return null
        val sessionStart = sessionStartTime ?: return null

        // Measured from session creation, not last use: a session started at 10:00 is reused by a
        // request at 10:29, but not by one at 10:31 (1,860,000 ms).
        val isValid = System.currentTimeMillis() - sessionStart <= SESSION_TIMEOUT_MS
        return if (isValid) currentSessionId else null
    }

    private fun generateNewSessionId(): String {
        val newSessionId = newUuid("app_session")
        val newSessionStartTime = System.currentTimeMillis()

        sessionId = newSessionId
        sessionStartTime = newSessionStartTime
        sessionSamplingTicket = Math.random()
        prefs?.edit()?.apply {
            putString(KEY_SESSION_ID, newSessionId)
            putLong(KEY_SESSION_START_TIME, newSessionStartTime)
            // Stored as a float, so a reloaded ticket keeps only float precision.
            putFloat(KEY_SESSION_SAMPLING_TICKET, sessionSamplingTicket.toFloat())
            commit()
        }

        return newSessionId
    }

    companion object {
        private const val PREFERENCES = "playwire_prefs"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_SESSION_START_TIME = "session_start_time"
        private const val KEY_SESSION_SAMPLING_TICKET = "session_sampling_ticket"
        private const val SESSION_TIMEOUT_MS = 30 * 60 * 1000 // 30 minutes
    }
}
