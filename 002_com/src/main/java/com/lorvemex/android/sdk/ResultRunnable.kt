/*
 * Wraps a callback and its result so the call can be posted to a thread as a Runnable.
 */
package com.lorvemex.android.sdk

internal class ResultRunnable<T>(
    private val callback: (Result<T, Error>) -> Unit,
    private val result: Result<T, Error>
) : Runnable {
    override fun run() { callback(result) }
}
