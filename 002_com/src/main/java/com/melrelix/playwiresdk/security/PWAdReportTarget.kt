package com.melrelix.playwiresdk.security

import android.view.View

/**
 * Represents the target of an ad report, by view, placement ID or native ad.
 */
sealed class PWAdReportTarget {
    /**
     * Target using a view instance.
     *
     * @property view The [View] associated with the ad.
     */
    data class ViewTarget(val view: View) : PWAdReportTarget()

    /**
     * Target using a placement ID.
     *
     * @property placementId The string ID of the ad placement.
     */
    data class PlacementId(val placementId: String) : PWAdReportTarget()

    /**
     * Target using a native ad instance.
     *
     * @property nativeAd The native ad object.
     */
    data class NativeAdTarget(val nativeAd: Any) : PWAdReportTarget()
}
