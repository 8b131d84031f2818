package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.PWAdUnit

/**
 * Parameters for [AdRefreshTimePrecondition].
 *
 * @property adUnit ad unit configuration whose `refresh.manualTime` is the minimum wait, or
 *   `null` to default to no wait.
 * @property manualRefreshTimestamp epoch-second timestamp of the previous manual refresh.
 */
data class AdRefreshTimePreconditionParams(
    val adUnit: PWAdUnit?,
    val manualRefreshTimestamp: Long,
)
