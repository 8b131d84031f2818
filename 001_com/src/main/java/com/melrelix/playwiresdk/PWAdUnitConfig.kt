/*
 * Pairs a server config string and ad unit id with optional ad sizes.
 */
package com.melrelix.playwiresdk

data class PWAdUnitConfig(
        val serverConfig: String,
        val adUnitId: String,
        val adSizes: Array<PWAdSize>?
)
