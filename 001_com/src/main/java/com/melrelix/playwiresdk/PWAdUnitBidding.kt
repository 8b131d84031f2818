/*
 * Holds an ad unit's bidding networks, plus an optional multiplier and timeout; generated equality
 * compares the array by reference.
 */
package com.melrelix.playwiresdk

import com.melrelix.playwiresdk.ads.PWAdNetworkType

data class PWAdUnitBidding(
        val networks: Array<PWAdNetworkType>,
        val multiplier: Double?,
        val timeout: Double?
)
