/*
 * Holds an ad unit's refresh mode and rate, each of which may be absent.
 */
package com.melrelix.playwiresdk.config

data class PWRampConfigAdUnitRefresh(
    val type: PWRampConfigAdUnitRefreshType?,
    val rate: Int?
) {
}
