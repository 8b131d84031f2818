/*
 * Read-only value holder for one ad unit's configuration, with equality, copy and destructuring
 * generated from its ten constructor properties.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWAdUnitBidding

data class PWRampConfig_AdUnit(
    val alias: String,
    val unit: PWRampConfigAdUnitUnit,
    val code: String,
    val bidding: PWAdUnitBidding?,
    val appLovinUnitId: String?,
    val appLovinRatio: Double?,
    val sizes: List<List<Int>>,
    val refresh: PWRampConfigAdUnitRefresh?,
    val includeNative: Boolean,
    val bids: List<PWRampConfig_AdUnit_Bid>
)
