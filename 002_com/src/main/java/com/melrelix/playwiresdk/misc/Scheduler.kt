package com.melrelix.playwiresdk.misc

import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow

internal interface Scheduler {
    /**
     * Emits once per interval, for as long as it is collected.
     */
    fun schedule(interval: Duration): Flow<Unit>
}
