/*
 * Describes one ad unit: its format, Google unit id, AppLovin settings, sizes, refresh and
 * bidding.
 */
package com.melrelix.playwiresdk

/**
 * Only name, mode, gadUnitId and includeNative are required; every other field may be null.
 */
data class PWAdUnit(
    val name: String,
    val adUnitConfigs: Array<PWAdUnitConfig>?,
    val strategy: PWAdBidStrategyType?,
    val mode: PWAdMode,
    val autorefreshTime: Double?,
    val refresh: PWBannerRefresh?,
    val gadUnitId: String,
    val appLovinUnitId: String?,
    val appLovinRatio: Double?,
    val gadSizes: Array<PWAdSize>?,
    val includeNative: Boolean,
    val bidding: PWAdUnitBidding?,
    val customTargets: Map<String, String>?
)
