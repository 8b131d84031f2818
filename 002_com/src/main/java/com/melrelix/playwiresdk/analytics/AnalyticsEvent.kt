/*
 * Holds one serializable analytics event: a map of arbitrary values, each encoded through
 * AnyValueSerializer, plus an optional samplingTicket number that defaults to null.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.misc.AnyValueSerializer
import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsEvent(
    val data: Map<String, @Serializable(AnyValueSerializer::class) Any>,
    val samplingTicket: Double? = null
)
