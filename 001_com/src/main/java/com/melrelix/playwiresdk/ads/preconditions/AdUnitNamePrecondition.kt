package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Failure
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Satisfied

/**
 * Validation that an ad unit name is present.
 */
class AdUnitNamePrecondition : AdPrecondition<String?> {
    /**
     * @return [AdPreconditionResult.Satisfied] if [adUnitName] is non-null;
     *   [AdPreconditionResult.Failure] otherwise with a reason.
     */
    override fun check(adUnitName: String?): AdPreconditionResult {
        // Only null fails; an empty or blank name still counts as present.
        return if (adUnitName != null) Satisfied else Failure(
            mapOf("error" to "adUnitName is not set"))
    }
}
