/*
 * Describes one configured ad unit: its public name and format, plus internal settings for
 * refresh, bidding, sizes, mediation and targeting.
 */
package com.melrelix.playwiresdk

/**
 * Makes copy() as internal as the constructor.
 */
@ConsistentCopyVisibility
data class PWAdUnit internal constructor(
    val name: String,
    internal val adUnitConfigs: List<PWAdUnitConfig>?,
    internal val strategy: PWAdBidStrategyType?,
    val mode: PWAdMode,
    internal val autorefreshTime: Double?,
    internal val refresh: PWBannerRefresh?,
    internal val gadUnitId: String,
    internal val appLovinUnitId: String?,
    internal val appLovinRatio: Double?,
    internal val gadSizes: List<PWAdSize>?,
    internal val includeNative: Boolean,
    internal val bidding: PWAdUnitBidding?,
    internal val customTargets: Map<String, String>?,
)
