package com.melrelix.playwiresdk.ads

/**
 * Data class for representing the ad object and its metadata (network type).
 */
data class PWAd(val adNetworkType: PWAdNetworkType, val adObject: Any, val revenue: Double?, val source: String? = null)
