package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Failure
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Satisfied

/**
 * Validation that the ad unit carries GAM banner sizes.
 */
class AdUnitSizePrecondition : AdPrecondition<PWAdUnit?> {
    /**
     * @return [AdPreconditionResult.Satisfied] when [PWAdUnit.getGadSizes] is non-null and
     *   non-empty; [AdPreconditionResult.Failure] otherwise.
     */
    override fun check(adUnit: PWAdUnit?): AdPreconditionResult {
        if (adUnit == null) {
            // A null ad unit gets this generic reason, distinct from a unit that exists without
            // sizes.
            return Failure(mapOf("error" to "missing params"))
        }
        // Both a null and an empty size list fail.
        return if (adUnit.gadSizes.isNullOrEmpty().not()) Satisfied else Failure(
            mapOf("error" to "adUnit not contains sizes"))
    }
}
