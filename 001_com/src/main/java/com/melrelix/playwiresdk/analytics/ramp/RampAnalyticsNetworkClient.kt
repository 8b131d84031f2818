/*
 * Posts analytics events to a configured endpoint as a JSON array, one batch at a time on a
 * single-threaded IO dispatcher. Events are kept only if their sampling ticket is below the
 * configured rate. Each log call also resends events left over from earlier failed sends. If any
 * step fails, the whole batch goes back into a bounded queue for the next call. Settings must be
 * assigned before the coroutine runs, or the batch is requeued.
 */
package com.melrelix.playwiresdk.analytics.ramp

import com.melrelix.playwiresdk.config.PWAnalyticsSettings
import com.melrelix.playwiresdk.launch
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject

internal class RampAnalyticsNetworkClient private constructor() {

    companion object {

        /**
         * Upper bound on retained pending events; beyond it the oldest are dropped.
         */
        private const val MAX_QUEUE_SIZE = 100

        val shared = RampAnalyticsNetworkClient()
    }

    var settings: PWAnalyticsSettings? = null

    private val client = HttpClient(Android) {
        expectSuccess = true
    }

    private val pendingEvents = mutableListOf<AnalyticsEvent>()
    /**
     * Only one coroutine runs at a time here, so pendingEvents is read and changed without locks.
     */
    private val serialDispatcher = Dispatchers.IO.limitedParallelism(1)

    fun log(events: List<AnalyticsEvent>) {
        // Don't track if analytics are disabled via settings
        if (settings?.enabled == false) return

        launch(serialDispatcher) {
            // Pick up pending events
            val allEvents = pendingEvents + events
            pendingEvents.clear()

            // Do the work
            try {
                val settings = this@RampAnalyticsNetworkClient.settings
                    ?: throw Exception("Missing analytics settings")
                val url = settings.url ?: "https://ramp-analytics.example/events"
                val samplingRate = settings.samplingRate ?: 0.05

                // Filter down based on the sampling ticket
                val sampledEvents = allEvents.filter {
                    // Events without a ticket always pass; with the 0.05 default, a ticket of 0.03
                    // is kept and 0.07 dropped.
                    it.samplingTicket == null || it.samplingTicket < samplingRate
                }

                // Events filtered out by sampling are discarded here, not requeued.
                if (sampledEvents.isEmpty()) return@launch

                val jsonBody = JSONArray(sampledEvents.map { JSONObject(it.data) })
                val body = jsonBody.toString()

                val response = this@RampAnalyticsNetworkClient.client.post {
                    url(url)
                    headers {
                        append(
                            HttpHeaders.ContentType,
                            "application/json; charset=utf-8"
                        )
                    }
                    setBody(body)
                }

                if (response.status.value !in 200..299) {
                    throw Exception("Bad server response")
                }
            } catch (e: Exception) {
                // If nothing worked, reinstate all events into pendingEvents
                enqueuePendingEvents(allEvents)
            }
        }
    }

    private fun enqueuePendingEvents(events: List<AnalyticsEvent>) {
        pendingEvents.addAll(events)

        // Trim down the queue if it is over the MAX_QUEUE_SIZE
        if (pendingEvents.size > MAX_QUEUE_SIZE) {
            // Example: 90 pending plus 30 failed makes 120, so the first 20, the oldest, are
            // removed.
            pendingEvents.subList(0, pendingEvents.size - MAX_QUEUE_SIZE).clear()
        }
    }
}
