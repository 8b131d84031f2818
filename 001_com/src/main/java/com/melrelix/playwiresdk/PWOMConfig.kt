/*
 * Holds the partner name, partner version and optional API code as an immutable value.
 */
package com.melrelix.playwiresdk

data class PWOMConfig(
    val partnerName: String,
    val partnerVersion: String,
    val apiCode: Int?
)
