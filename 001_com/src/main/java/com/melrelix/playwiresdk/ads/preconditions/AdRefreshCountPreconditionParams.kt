package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.PWAdUnit

/**
 * Parameters for [AdRefreshCountPrecondition].
 *
 * @property adUnit ad unit configuration, or `null` to leave the cap unbounded.
 * @property manualRefreshCount number of manual refreshes performed so far.
 */
data class AdRefreshCountPreconditionParams(
    val adUnit: PWAdUnit?,
    val manualRefreshCount: Int,
)
