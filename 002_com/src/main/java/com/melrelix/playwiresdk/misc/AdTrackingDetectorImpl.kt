package com.melrelix.playwiresdk.misc

/**
 * The advertising id comes only from Google Play services (AdvertisingIdClient in
 * play-services-ads-identifier), which this SDK does not ship with; the Android framework itself
 * has no call that tells it. The earlier rule (a null or all-zero id, or any failure, counts as
 * false) therefore always ends in false here.
 */
internal class AdTrackingDetectorImpl : AdTrackingDetector {
    override suspend fun isTrackingEnabled(): Boolean = false
}
