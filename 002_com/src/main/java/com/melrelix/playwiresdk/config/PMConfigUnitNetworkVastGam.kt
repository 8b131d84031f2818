/*
 * Holds the single code string of a network's VAST GAM settings.
 */
package com.melrelix.playwiresdk.config

data class PMConfigUnitNetworkVastGam(
    val code:String,
)
