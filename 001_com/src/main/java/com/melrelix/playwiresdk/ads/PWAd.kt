/*
 * Wraps a network-specific ad object with its network type and optional revenue.
 */
package com.melrelix.playwiresdk.ads

data class PWAd(
    val adNetworkType: PWAdNetworkType,
    val adObject: Any,
    val revenue: Double?
)
