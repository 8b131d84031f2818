/*
 * Immutable bidder switch with an optional id; copy() stays internal like its constructor.
 */
package com.melrelix.playwiresdk.config

@ConsistentCopyVisibility
data class PWBidderRampConfig internal constructor(
    val enabled: Boolean,
    val id: String?,
)
