package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.config.PWAnalyticsSettings

/**
 * Settings may be null, so clients must handle having none.
 */
internal interface AnalyticsClientInterface {
    /**
     * Analytics settings configuration.
     */
    var settings: PWAnalyticsSettings?

    /**
     * Logs the given events.
     * @param events List of analytics events to log
     */
    fun log(events: List<AnalyticsEvent>)
}
