package com.lorvemex.android.sdk

/**
 * Receives a result of Type through done when an operation finishes.
 */
@LorvemexAPI
public interface Completion<Type> {
    @LorvemexAPI
    fun done(result: Type)
}
