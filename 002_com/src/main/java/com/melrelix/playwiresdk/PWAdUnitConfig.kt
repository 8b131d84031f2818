/*
 * Pairs an ad unit ID with its server config and optional sizes.
 */
package com.melrelix.playwiresdk

@ConsistentCopyVisibility
data class PWAdUnitConfig internal constructor(
        val serverConfig: String,
        val adUnitId: String,
        val adSizes: List<PWAdSize>?
)
