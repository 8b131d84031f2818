package com.melrelix.playwiresdk.misc

/**
 * Tells whether the device exposes a usable advertising id (reported as "has_idfa").
 */
internal interface AdTrackingDetector {
    suspend fun isTrackingEnabled(): Boolean
}
