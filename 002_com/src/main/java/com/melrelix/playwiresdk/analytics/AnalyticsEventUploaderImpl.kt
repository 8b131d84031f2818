/*
 * Sends stored analytics events to an HTTP endpoint in batches of up to 50. A call to flush takes
 * a non-blocking lock, so only one drain runs at a time. Each loop pass peeks a batch from the
 * store, keeps only the sampled events, posts them as one JSON array, then removes the whole
 * peeked batch. The loop stops when the store is empty, when analytics are off, or when a send or
 * removal fails; events from a failed send are not removed here.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.config.PWAnalyticsSettings
import com.melrelix.playwiresdk.logger.Logger
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.misc.AnyValueSerializer
import com.melrelix.playwiresdk.misc.HTTPClient
import com.melrelix.playwiresdk.misc.HTTPClientImpl
import com.melrelix.playwiresdk.misc.HTTPMethod

import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

internal class AnalyticsEventUploaderImpl(
    private val store: AnalyticsEventStore = AnalyticsEventStoreImpl.shared,
    private val httpClient: HTTPClient = HTTPClientImpl.shared,
    private val logger: Logger = LoggerImpl.shared,
) : AnalyticsEventUploader {

    companion object {
        val shared: AnalyticsEventUploader by lazy { AnalyticsEventUploaderImpl() }
    }

    private val maxBatchSize: Int = 50

    private val mutex = Mutex()

    override suspend fun flush(settings: PWAnalyticsSettings?) {
        // tryLock is used instead of lock, so a flush that overlaps a running one returns at once
        // rather than waiting its turn.
        if (!mutex.tryLock()) {
            return
        }

        try {
            var shouldContinue = true
            while (shouldContinue) {
                val success = processNextBatch(settings)
                // Stopping on the first false keeps a failing endpoint from being retried in a
                // tight loop within one flush.
                shouldContinue = success && !store.isEmpty()
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * @return true if the batch was handled (or the peeked batch was empty); false if the store is empty,
     * analytics are disabled, or processing failed
     */
    private suspend fun processNextBatch(settings: PWAnalyticsSettings?): Boolean {
        // A null settings object counts as disabled, because null is not equal to true.
        if (store.isEmpty() || settings?.enabled != true) {
            return false
        }

        val url = settings.url ?: "https://cdn.analytics.example/events"
        val samplingRate = settings.samplingRate ?: PWAnalyticsSettings.DEFAULT_SAMPLING_RATE

        val batch = store.peek(maxBatchSize)
        val actualBatchSize = batch.size

        // An empty peek still returns true; the loop in flush then rechecks isEmpty to decide
        // whether to go on.
        if (actualBatchSize == 0) {
            return true
        }

        // With samplingRate 0.5, a ticket of 0.3 is kept, 0.7 is dropped, and an event with no
        // ticket is always kept.
        val sampledEvents = batch.filter {
            it.samplingTicket == null || it.samplingTicket < samplingRate
        }

        try {
            // If sampling drops every event, no request is sent, but the batch is still removed
            // below.
            if (sampledEvents.isNotEmpty()) {
                val rawData = sampledEvents.map { it.data }

                val payload = Json.encodeToString(AnyValueSerializer, rawData)

                httpClient.sendRequest(url, HTTPMethod.POST, payload, null)
            }
        } catch (e: Exception) {
            logger.error("analyticsEventUpload", e.message.toString())
            return false
        }

        try {
            // The peeked size is removed, not the sampled count, so with 50 peeked and 20 sampled
            // all 50 leave the store and the dropped events are never retried.
            store.removeFirst(actualBatchSize)
        } catch (e: Exception) {
            logger.error("analyticsEventUpload", e.message.toString())
            return false
        }

        return true
    }
}
