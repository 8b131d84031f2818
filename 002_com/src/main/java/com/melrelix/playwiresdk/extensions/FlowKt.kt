/*
 * Passes on the first value in each time window and drops any value that arrives before
 * windowDuration has passed since the last one sent.
 */
package com.melrelix.playwiresdk.extensions

import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

public fun <T> Flow<T>.throttleFirst(windowDuration: Duration): Flow<T> = flow {
    var lastEmitTime = 0L
    collect { upstream ->
        val currentTime = System.currentTimeMillis()
        // With a 500 ms window, values at +0, +300 and +600 ms emit the first and third.
        val mayEmit = currentTime - lastEmitTime >= windowDuration.inWholeMilliseconds

        if (mayEmit) {
            lastEmitTime = currentTime
            emit(upstream)
        }
    }
}
