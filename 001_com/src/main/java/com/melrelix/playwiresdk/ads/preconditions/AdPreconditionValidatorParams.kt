package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.AdLoadStatus

/**
 * Parameters bag bundling all input needed to validate ad preconditions.
 *
 * @property loadStatus current load status of the ad.
 * @property adUnitName the name of the ad unit, or `null` if not provided.
 * @property adUnit resolved ad unit configuration, or `null` if not available.
 * @property mode desired initialization mode, or `null` if not provided.
 * @property manualRefreshTimestamp timestamp of the last manual refresh (epoch time).
 * @property manualRefreshCount number of manual refreshes performed so far.
 */
internal data class AdPreconditionValidatorParams(
    val loadStatus: AdLoadStatus,
    val adUnitName: String? = null,
    val adUnit: PWAdUnit? = null,
    val mode: PWAdMode? = null,
    val manualRefreshTimestamp: Long = 0,
    val manualRefreshCount: Int = 0,
)
