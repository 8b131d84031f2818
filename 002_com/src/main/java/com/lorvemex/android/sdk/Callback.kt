/*
 * Single-method generic interface, usable as a lambda, receiving one message.
 */
package com.lorvemex.android.sdk

@LorvemexAPI
public fun interface Callback<Type> {
    @LorvemexAPI
    fun call(message: Type)
}
