/*
 * Holds the single URL string of a network's VAST settings.
 */
package com.melrelix.playwiresdk.config

data class PMConfigUnitNetworkVast(
    val url:String,
)
