/*
 * Suspending storage contract for analytics events: callers append batches, read up to a limit
 * with peek, then drop that many with removeFirst.
 */
package com.melrelix.playwiresdk.analytics

internal interface AnalyticsEventStore {
    suspend fun isEmpty(): Boolean
    suspend fun append(events: List<AnalyticsEvent>)
    suspend fun peek(limit: Int): List<AnalyticsEvent>
    suspend fun removeFirst(count: Int)
}
