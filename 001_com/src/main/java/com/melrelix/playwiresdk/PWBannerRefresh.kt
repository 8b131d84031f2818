/*
 * Bundles optional banner refresh values: auto time, manual time, manual count.
 */
package com.melrelix.playwiresdk

data class PWBannerRefresh(
        val autoTime: Int?,
        val manualTime: Int?,
        val manualCount: Int?
)
