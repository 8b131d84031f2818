package com.melrelix.playwiresdk.ads.preconditions

/** AdPreconditionResult: The result of a precondition check. */
sealed class AdPreconditionResult {
    /** Satisfied: The precondition is satisfied. */
    object Satisfied : AdPreconditionResult()
    /** Failure: The precondition is not satisfied. */
    data class Failure(val errorData: Map<String, String>) : AdPreconditionResult()
}
