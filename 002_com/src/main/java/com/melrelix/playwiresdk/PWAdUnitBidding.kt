/*
 * Holds an ad unit's bidding settings: a list of networks plus an optional multiplier and timeout.
 */
package com.melrelix.playwiresdk

import com.melrelix.playwiresdk.ads.PWAdNetworkType

@ConsistentCopyVisibility
internal data class PWAdUnitBidding internal constructor(
        val networks: List<PWAdNetworkType>,
        val multiplier: Double?,
        val timeout: Double?,
)
