/*
 * Records a request's start and end times and reports the elapsed duration.
 */
package com.melrelix.playwiresdk.analytics

interface AnalyticsRequestTracker {
    fun trackStart(atTime: Long)
    fun trackEnd(atTime: Long)
    val duration: Long?
}
