/*
 * Maps an event type string to a detection event and posts the outcome to the main thread through
 * the callback. A throw from the mapper becomes a logged Unexpected failure that is delivered
 * instead.
 */
package com.lorvemex.android.sdk

import android.util.Log

internal class DetectionEventHandler(
    lorvemex: Lorvemex,
    private val callback: (Result<DetectionObserving.Event, Error>) -> Unit,
    private val eventMapper: DetectionEventMapper,
    private val detectionInfo: DetectionObserving.AdTypes.ImpressionReport?
) : (String) -> Unit {
    fun handleEvent(eventType: String) {
        val result: Result<Any, Error> = try {
            Result.Success(eventMapper(detectionInfo, eventType))
        } catch (err: Throwable) {
            val error = Error.Unexpected.fromThrowable(err)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (ignored: Throwable) {
            }
            Result.Failure(error)
        }
        // Widened to take Any so it fits CallbackRunnable; the posted value is only ever a mapped
        // Event or a Failure.
        @Suppress("UNCHECKED_CAST")
        val target = callback as (Result<Any, Error>) -> Unit
        SdkUtils.postToMainThread(CallbackRunnable(target, result))
    }

    override fun invoke(eventType: String) = handleEvent(eventType)
}
