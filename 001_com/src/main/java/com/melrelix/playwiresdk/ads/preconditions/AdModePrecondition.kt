/*
 * Checks that an ad unit's configured mode equals the mode the caller requires, and fails when no
 * mode is required.
 */
package com.melrelix.playwiresdk.ads.preconditions

class AdModePrecondition : AdPrecondition<AdModePreconditionParams> {
    override fun check(params: AdModePreconditionParams): AdPreconditionResult {
        val requiredMode = params.mode ?: return AdPreconditionResult.Failure(
            errorData = mapOf("error" to "mode not set")
        )

        // A null adUnit also fails here, because a null mode never equals the required one; the
        // configured mode is then reported as an empty string.
        if (requiredMode != params.adUnit?.mode) {
            return AdPreconditionResult.Failure(
                errorData = mapOf(
                    "error" to "wrong adUnit mode",
                    "mode required" to requiredMode.name,
                    "mode present in config" to (params.adUnit?.mode?.name ?: "")
                )
            )
        }
        return AdPreconditionResult.Satisfied
    }
}
