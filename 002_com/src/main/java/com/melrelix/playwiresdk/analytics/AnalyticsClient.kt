package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.config.PWAnalyticsSettings

/**
 * Logs analytics events
 */
interface AnalyticsClient {
    /**
     * Set analytics settings
     */
    fun setAnalyticsSettings(settings: PWAnalyticsSettings?)

    /**
     * Receives events as a list, so one call can carry several.
     */
    fun log(events: List<AnalyticsEvent>)
}
