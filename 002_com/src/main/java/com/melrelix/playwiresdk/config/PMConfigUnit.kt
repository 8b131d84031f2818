/*
 * Describes one ad unit: its name, its mode, and optional timing, size, refresh and network
 * settings.
 */
package com.melrelix.playwiresdk.config

internal data class PMConfigUnit(
    val name: String,
    val mode: PMConfigUnitMode,
    val timeToClose: Int?,
    val size: PMConfigUnitSize?,
    val refresh: PMConfigUnitRefresh?,
    val networks: Array<PMConfigUnitNetwork>?
)
