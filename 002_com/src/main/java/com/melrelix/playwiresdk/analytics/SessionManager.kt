/*
 * Keeps a user id and a time-limited session in SharedPreferences, and issues request keys that
 * carry the current session id and a random sampling ticket drawn once per session. The
 * constructor loads the saved values. Each new request key checks that the session is still within
 * 30 minutes of its start, and otherwise starts and logs a new session. If preferences cannot be
 * opened, ids and tickets live only in memory for this instance.
 */
package com.melrelix.playwiresdk.analytics

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.melrelix.playwiresdk.newUuid

class SessionManager(context: Context) : RequestKeyProvider {
    private var userId: String? = null
    private var sessionId: String? = null
    private var sessionStartTime: Long? = null
    private var sessionSamplingTicket: Double = 0.0
    private var prefs: SharedPreferences? = null

    companion object {
        private const val PREFERENCES = "playwire_prefs"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_SESSION_START_TIME = "session_start_time"
        private const val KEY_SESSION_SAMPLING_TICKET = "session_sampling_ticket"
        private const val SESSION_TIMEOUT_MS = 30 * 60 * 1000 // 30 minutes
    }

    init {
        prefs = try {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        } catch (e: Exception) {
            null
        }
        userId = prefs?.getString(KEY_USER_ID, null)
        sessionId = prefs?.getString(KEY_SESSION_ID, null)
        // A stored zero means absent, so a missing start time becomes null and the saved session
        // counts as expired.
        sessionStartTime = prefs?.getLong(KEY_SESSION_START_TIME, 0L)?.takeIf { it != 0L }
        // The ticket is saved as a Float, so a reloaded value is less precise than the Double that
        // was drawn.
        sessionSamplingTicket = prefs?.getFloat(KEY_SESSION_SAMPLING_TICKET, 0f)?.takeIf { it != 0f }?.toDouble() ?: 0.0
    }

    override fun newRequestKey(): RequestKey =
        RequestKey(
            newUuid("app_request"),
            sessionId(),
            sessionSamplingTicket,
        )

    fun getUserId(): String =
        userId ?: run {
            val newId = newUuid("app_user")
            userId = newId
            prefs?.edit(commit = true) { putString(KEY_USER_ID, newId) }
            newId
        }

    private fun sessionId(): String = getValidSessionId() ?: generateNewSessionId().also { AnalyticsLogger.shared.logSessionStart(it) }

    private fun getValidSessionId(): String? {
        val currentSessionId = sessionId ?: return null
        val currentStartTime = sessionStartTime ?: return null

        val currentTime = System.currentTimeMillis()

        // The timeout counts from session start, not from last use: for a session started at
        // 10:00, a request at 10:29 reuses the id, but one at 10:31 starts a new session.
        return currentSessionId.takeIf { currentTime - currentStartTime <= SESSION_TIMEOUT_MS }
    }

    private fun generateNewSessionId(): String {
        val newId = newUuid("app_session")
        val startTime = System.currentTimeMillis()

        sessionId = newId
        sessionStartTime = startTime

        sessionSamplingTicket = Math.random()

        prefs?.edit(commit = true) {
            putString(KEY_SESSION_ID, newId)
            putLong(KEY_SESSION_START_TIME, startTime)
            putFloat(KEY_SESSION_SAMPLING_TICKET, sessionSamplingTicket.toFloat())
        }

        return newId

    }
}
