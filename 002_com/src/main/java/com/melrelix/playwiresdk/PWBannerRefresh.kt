/*
 * Holds optional banner refresh timings and a manual refresh count.
 */
package com.melrelix.playwiresdk

@ConsistentCopyVisibility
internal data class PWBannerRefresh internal constructor(
        val autoTime: Int?,
        val manualTime: Int?,
        val manualCount: Int?,
)
