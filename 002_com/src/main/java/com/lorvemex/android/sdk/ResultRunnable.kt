package com.lorvemex.android.sdk

/**
 * Wraps a callback and its result so the call can be posted as a Runnable.
 */
internal class ResultRunnable(
    private val callback: (Result<Any, Error>) -> Unit,
    private val result: Result<Any, Error>
) : Runnable {
    override fun run() { callback(result) }
}
