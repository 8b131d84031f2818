package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.ads.AdLoadStatus
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Failure
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Satisfied

/**
 * Validation that the ad is in [AdLoadStatus.Prepared].
 */
internal class AdStatusPreparedPrecondition : AdPrecondition<AdLoadStatus> {
    /**
     * @return [AdPreconditionResult.Satisfied] if [AdLoadStatus.Prepared];
     *   [AdPreconditionResult.Failure] otherwise with a reason.
     */
    override fun check(adLoadStatus: AdLoadStatus): AdPreconditionResult {
        // Only Prepared passes; an ad still in None, or one past preparation, is rejected with the
        // same reason.
        return if (adLoadStatus == AdLoadStatus.Prepared) Satisfied else Failure(
            mapOf("error" to "ad not prepared to be loaded"))
    }
}
