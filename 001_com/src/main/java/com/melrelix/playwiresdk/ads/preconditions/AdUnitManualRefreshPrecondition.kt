package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Failure
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Satisfied

/**
 * Validation that the ad unit is configured for manual refresh.
 *
 * The ad unit's `refresh.manualTime` is `null` when refresh is in `auto` mode, which is not
 * eligible for manual refresh.
 */
class AdUnitManualRefreshPrecondition : AdPrecondition<PWAdUnit?> {
    /**
     * @return [AdPreconditionResult.Satisfied] when `refresh.manualTime` is non-null;
     *   [AdPreconditionResult.Failure] otherwise with a reason.
     */
    override fun check(adUnit: PWAdUnit?): AdPreconditionResult {
        // A null ad unit or null refresh also fails here with the 'auto' message, even though no
        // refresh mode is configured.
        return if (adUnit?.refresh?.manualTime != null) Satisfied else Failure(
            mapOf("error" to "ad refresh is set to 'auto' and can not be manually refreshed"))
    }
}
