/*
 * One ad unit bid: the bidder type, optional params and an optional list of sizes, each a list of
 * ints.
 */
package com.melrelix.playwiresdk.config

@ConsistentCopyVisibility
data class PWAdUnitBidRampConfig internal constructor(val bidder: PWAdUnitBidTypeRampConfig,
                                 val params: PWAdUnitBidParamsRampConfig?,
                                 val sizes: List<List<Int>>?)
