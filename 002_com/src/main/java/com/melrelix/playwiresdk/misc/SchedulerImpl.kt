package com.melrelix.playwiresdk.misc

import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The first tick comes one interval after collection starts.
 */
internal class SchedulerImpl : Scheduler {
    override fun schedule(interval: Duration): Flow<Unit> = flow {
        while (true) {
            delay(interval)
            emit(Unit)
        }
    }
}
