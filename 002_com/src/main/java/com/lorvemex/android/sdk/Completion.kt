/*
 * Lambda-compatible generic interface that receives one result through done.
 */
package com.lorvemex.android.sdk

@LorvemexAPI
public fun interface Completion<Type> {
    @LorvemexAPI
    fun done(result: Type)
}
