package com.lorvemex.android.sdk

@LorvemexAPI
@LorvemexAPIRuntime
sealed class Result<out TypeContent, out TypeError> {
    @LorvemexAPI
    @LorvemexAPIRuntime
    class Success<out TypeContent, out TypeError> @LorvemexAPIRuntime constructor(
        @LorvemexAPI @LorvemexAPIRuntime
        val value: TypeContent
    ) : Result<TypeContent, TypeError>()

    @LorvemexAPI
    @LorvemexAPIRuntime
    class Failure<out TypeContent, out TypeError> @LorvemexAPIRuntime constructor(
        @LorvemexAPI @LorvemexAPIRuntime
        val error: TypeError
    ) : Result<TypeContent, TypeError>()

    companion object
}
