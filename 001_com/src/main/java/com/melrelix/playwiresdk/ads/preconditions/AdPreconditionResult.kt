/*
 * The outcome of one check: one shared Satisfied object, or a Failure with string error details.
 */
package com.melrelix.playwiresdk.ads.preconditions

sealed class AdPreconditionResult {
    object Satisfied : AdPreconditionResult()
    data class Failure(val errorData: Map<String, String>) : AdPreconditionResult()
}
