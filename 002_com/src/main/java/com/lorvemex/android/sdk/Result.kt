/*
 * Carries either a success value or an error. Because both type parameters are covariant and the
 * unused side is Nothing, a Success or a Failure can be used as any Result with a matching value
 * or error type.
 */
package com.lorvemex.android.sdk

@LorvemexAPI
@LorvemexAPIRuntime
sealed class Result<out TypeContent, out TypeError> {
    @LorvemexAPI
    @LorvemexAPIRuntime
    class Success<out TypeContent> @LorvemexAPIRuntime constructor(
        @LorvemexAPI @LorvemexAPIRuntime
        val value: TypeContent
    ) : Result<TypeContent, Nothing>()

    @LorvemexAPI
    @LorvemexAPIRuntime
    class Failure<out TypeError> @LorvemexAPIRuntime constructor(
        @LorvemexAPI @LorvemexAPIRuntime
        val error: TypeError
    ) : Result<Nothing, TypeError>()

    /**
     * This companion is empty, but it gives a receiver for companion-level extension functions.
     */
    companion object
}
