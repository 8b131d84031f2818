/*
 * Names one ad network of a unit, with optional VAST or GAM settings; mock carries neither.
 */
package com.melrelix.playwiresdk.config

data class PMConfigUnitNetwork (
    val name:String,
    val vast:PMConfigUnitNetworkVast?,
    val vastGam:PMConfigUnitNetworkVastGam?,
) {
    companion object Default {
        val mock = PMConfigUnitNetwork("mock", null, null)
    }
}
