/*
 * Holds the single ad unit identifier used as a bid's parameters.
 */
package com.melrelix.playwiresdk.config

data class PWRampConfig_AdUnit_Bid_Params(
    val adUnitId: String
)
