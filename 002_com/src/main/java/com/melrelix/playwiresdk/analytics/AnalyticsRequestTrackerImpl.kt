/*
 * Stores the most recent start and end times, each call overwriting the earlier value, and
 * computes the duration only when it is read.
 */
package com.melrelix.playwiresdk.analytics

class AnalyticsRequestTrackerImpl: AnalyticsRequestTracker {
    private var startTime: Long? = null
    private var endTime: Long? = null

    override fun trackStart(atTime: Long) {
        startTime = atTime
    }

    override fun trackEnd(atTime: Long) {
        endTime = atTime
    }

    override val duration: Long? get() {
        val start = startTime
        val end = endTime

        if(start == null || end == null) { return null }

        val delta = end - start
        // An end earlier than the start gives null; for example, start 100 and end 250 give 150.
        if(delta < 0) { return null }

        return delta
    }
}
