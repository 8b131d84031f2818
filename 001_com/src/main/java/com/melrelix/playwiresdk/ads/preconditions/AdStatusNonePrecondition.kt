package com.melrelix.playwiresdk.ads.preconditions

import com.melrelix.playwiresdk.ads.AdLoadStatus
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Failure
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Satisfied

/**
 * Validation that the ad is in [AdLoadStatus.None].
 */
internal class AdStatusNonePrecondition : AdPrecondition<AdLoadStatus> {
    /**
     * @return [AdPreconditionResult.Satisfied] if [AdLoadStatus.None];
     *   [AdPreconditionResult.Failure] otherwise with a reason.
     */
    override fun check(loadStatus: AdLoadStatus): AdPreconditionResult {
        // Any state other than None fails, so an ad that has left None cannot be initialized
        // again.
        return if (loadStatus == AdLoadStatus.None) Satisfied else Failure(
            mapOf("error" to "ad already initialized"))
    }
}
