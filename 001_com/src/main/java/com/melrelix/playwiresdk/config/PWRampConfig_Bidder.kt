/*
 * Per-bidder switch: an enabled flag plus an identifier that may be null.
 */
package com.melrelix.playwiresdk.config

data class PWRampConfig_Bidder(
    val enabled: Boolean,
    val id: String?,
)
