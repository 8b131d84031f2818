/*
 * One bidder entry: its type, plus optional parameters and size lists.
 */
package com.melrelix.playwiresdk.config

data class PWRampConfig_AdUnit_Bid(
    val bidder: PWRampConfig_AdUnit_Bid_Type,
    val params: PWRampConfig_AdUnit_Bid_Params?,
    val sizes: List<List<Int>>?
)
