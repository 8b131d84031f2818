package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Failure
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Satisfied

/**
 * Validation that the manual refresh count has not yet reached the configured cap.
 *
 * Reads `manualCount` from the ad unit's `refresh` configuration; defaults to
 * `Int.MAX_VALUE` (effectively unlimited) when the ad unit, its `refresh` or its
 * `manualCount` is `null`.
 */
class AdRefreshCountPrecondition : AdPrecondition<AdRefreshCountPreconditionParams> {
    /**
     * @return [AdPreconditionResult.Satisfied] when [AdRefreshCountPreconditionParams.manualRefreshCount]
     *   is strictly less than the configured max; [AdPreconditionResult.Failure] otherwise.
     */
    override fun check(params: AdRefreshCountPreconditionParams): AdPreconditionResult {
        // A null ad unit, refresh or manualCount leaves the cap at Int.MAX_VALUE, so practically
        // any count passes.
        val maxManualCount = params.adUnit?.refresh?.manualCount ?: Int.MAX_VALUE

        // Strict comparison: with a cap of 3, counts 0, 1 and 2 pass and count 3 fails; a cap of 0
        // always fails.
        return if (params.manualRefreshCount < maxManualCount) Satisfied else Failure(mapOf(
            "error" to "ad max refresh count has been reached",
            "count" to maxManualCount.toString()
        ))
    }
}
