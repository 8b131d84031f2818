/*
 * Holds one ad slot's alias, size, mode, optional network type and refresh count and interval as a
 * value object.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdSize
import com.melrelix.playwiresdk.ads.PWAdNetworkType

/**
 * Only demandSource is mutable and defaults to null, so it can be set after construction; equality
 * includes it.
 */
data class AnalyticsAdSlotState(
    val adUnitAlias: String,
    val adSize: PWAdSize,
    val adMode: PWAdMode,
    val adNetworkType: PWAdNetworkType?,
    val refreshCount: Int,
    val refreshInterval: Int,
    var demandSource: String? = null
)
