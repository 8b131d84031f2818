package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdSize
import com.melrelix.playwiresdk.ads.PWAdNetworkType

/**
 * Represents the current configuration and state of an ad slot.
 * Maintains information about ad settings and refresh behavior.
 *
 * @property adUnitAlias Identifier for the ad unit
 * @property adSize Size configuration of the ad
 * @property adMode Display mode of the ad
 * @property adNetworkType Type of ad network being used
 * @property refreshCount Number of times the ad has been refreshed
 * @property refreshInterval Time interval between refreshes
 */
data class AdSlotState(
    val adUnitAlias: String,
    val adSize: PWAdSize,
    val adMode: PWAdMode,
    val adNetworkType: PWAdNetworkType?,
    val refreshCount: Int,
    val refreshInterval: Int
)
