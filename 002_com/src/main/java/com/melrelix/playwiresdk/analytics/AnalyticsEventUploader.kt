/*
 * Suspending contract to flush analytics events, given settings that may be null.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.config.PWAnalyticsSettings

internal interface AnalyticsEventUploader {
    suspend fun flush(settings: PWAnalyticsSettings?)
}
