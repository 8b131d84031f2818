package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Failure
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Satisfied

/**
 * Validation that an ad unit configuration is present.
 */
class AdUnitPrecondition : AdPrecondition<PWAdUnit?> {
    /**
     * @return [AdPreconditionResult.Satisfied] if [adUnit] is non-null;
     *   [AdPreconditionResult.Failure] otherwise with a reason.
     */
    override fun check(adUnit: PWAdUnit?): AdPreconditionResult {
        // Passes on presence alone; sizes and refresh settings of the ad unit are checked by
        // separate preconditions.
        return if (adUnit != null) Satisfied else Failure(
            mapOf("error" to "adUnit Not Found"))
    }
}
