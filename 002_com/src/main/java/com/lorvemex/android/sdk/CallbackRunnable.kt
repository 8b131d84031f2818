/*
 * Packages a callback with its result so a Runnable can deliver it later.
 */
package com.lorvemex.android.sdk

class CallbackRunnable(
    private val callback: (Result<Any, Error>) -> Unit,
    private val result: Result<Any, Error>
) : Runnable {
    override fun run() = callback.invoke(result)
}
