/*
 * Holds the analytics on/off switch, destination URL and sampling rate; the companion supplies an
 * enabled default.
 */
package com.melrelix.playwiresdk.config

data class PWAnalyticsSettings(
    val enabled: Boolean,
    val url: String?,
    val samplingRate: Double?,
) {
    companion object {
        /**
         * Const values are inlined, so declaring them below this default still fills it.
         */
        val auto = PWAnalyticsSettings(
            enabled = true,
            url = DEFAULT_URL,
            samplingRate = DEFAULT_SAMPLING_RATE,
        )
        const val DEFAULT_URL = "https://cdn.analytics.example/collect"
        const val DEFAULT_SAMPLING_RATE = 0.05
    }
}
