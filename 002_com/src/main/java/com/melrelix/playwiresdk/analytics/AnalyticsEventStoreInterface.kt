/*
 * Declares suspending operations to count, append, peek at and remove the first analytics events
 * in a store.
 */
package com.melrelix.playwiresdk.analytics

internal interface AnalyticsEventStoreInterface {
    suspend fun isEmpty(): Boolean
    suspend fun count(): Int
    suspend fun append(events: List<AnalyticsEvent>)
    suspend fun peek(limit: Int): List<AnalyticsEvent>
    suspend fun removeFirst(count: Int)
}
