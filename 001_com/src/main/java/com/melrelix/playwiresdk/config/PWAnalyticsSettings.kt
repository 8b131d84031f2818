/*
 * Holds analytics settings: an on/off flag, an optional endpoint and an optional sampling rate,
 * plus a preset auto instance built from the companion's defaults.
 */
package com.melrelix.playwiresdk.config

data class PWAnalyticsSettings(
    val enabled: Boolean,
    val url: String?,
    val samplingRate: Double?
) {
    companion object {
        const val DEFAULT_URL: String = "https://cdn.analytics.example/collect"
        const val DEFAULT_SAMPLING_RATE: Double = 0.05

        val auto: PWAnalyticsSettings = PWAnalyticsSettings(
            enabled = true,
            url = DEFAULT_URL,
            samplingRate = DEFAULT_SAMPLING_RATE
        )
    }
}
