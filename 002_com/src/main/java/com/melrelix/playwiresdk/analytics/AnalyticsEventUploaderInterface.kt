/*
 * Declares an uploader that takes analytics settings, which may be null, and flushes.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.config.PWAnalyticsSettings

internal interface AnalyticsEventUploaderInterface {
    fun updateSettings(settings: PWAnalyticsSettings?)
    fun flush()
}
