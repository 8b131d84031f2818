/*
 * Holds the partner settings parsed from the optional om config block.
 */
package com.melrelix.playwiresdk

data class PWOMConfig(
    val partnerName: String,
    val partnerVersion: String,
    val apiCode: Int?
)
