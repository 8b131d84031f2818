package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Failure
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Satisfied

/**
 * Validation that the configured minimum wait between manual refreshes has elapsed.
 *
 * Compares the current epoch-second timestamp against the stored
 * [AdRefreshTimePreconditionParams.manualRefreshTimestamp] and the `manualTime` configured
 * on the ad unit's `refresh`. Defaults to 0 (i.e., no wait) when the ad unit or refresh
 * configuration is missing.
 */
class AdRefreshTimePrecondition : AdPrecondition<AdRefreshTimePreconditionParams> {
    /**
     * @return [AdPreconditionResult.Satisfied] when enough time has passed since the last manual
     *   refresh; [AdPreconditionResult.Failure] with elapsed/required seconds otherwise.
     */
    override fun check(params: AdRefreshTimePreconditionParams): AdPreconditionResult {
        // Whole epoch seconds, the same unit as the stored manualRefreshTimestamp.
        val nowEpochSecond = (System.currentTimeMillis() / 1000).toInt()
        val minimumRequiredTime = params.adUnit?.refresh?.manualTime ?: 0
        // With manualTime 30 and a refresh stamped at 1000, a check at 1020 gives elapsed 20 and
        // fails; at 1030 it passes.
        val actualTimeElapsed = nowEpochSecond - params.manualRefreshTimestamp

        // Inclusive comparison, so a missing manualTime (0) passes whenever the stored timestamp
        // is not in the future.
        return if (actualTimeElapsed >= minimumRequiredTime) Satisfied else Failure(mapOf(
            "error" to "ad manual refresh has been early called",
            "time elapsed" to actualTimeElapsed.toString(),
            "time required" to minimumRequiredTime.toString()
        ))
    }
}
