/*
 * Immutable settings for one ad unit: identifiers, optional bidding and AppLovin values, nested
 * size lists, optional refresh and per-bidder bid entries.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWAdUnitBidding

/**
 * The annotation keeps the generated copy() as internal as the constructor.
 */
@ConsistentCopyVisibility
internal data class PWAdUnitRampConfig internal constructor(
    val alias: String,
    val unit: PWRampConfigAdUnitUnit,
    val code: String,
    val bidding: PWAdUnitBidding?,
    val appLovinUnitId: String?,
    val appLovinRatio: Double?,
    val sizes: List<List<Int>>,
    val refresh: PWRampConfigAdUnitRefresh?,
    val includeNative: Boolean,
    val bids: List<PWAdUnitBidRampConfig>,
)
