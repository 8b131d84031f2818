package com.melrelix.playwiresdk.headerbidding

import com.melrelix.playwiresdk.PWAdServerConfig
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PWAdUnitConfig

class PWAdBidderConfig internal constructor(
    val adUnit: PWAdUnit,
    val adUnitConfig: PWAdUnitConfig, // the bidder's ad unit configuration
    internal val adServerConfig: PWAdServerConfig // the bidder's ad server configuration
) {
    /**
     * Null until a bid is assigned, so readers must handle the no-bid case.
     */
    var bid: PWAdBid? = null
}
