package com.melrelix.playwiresdk.misc

import kotlinx.coroutines.flow.Flow

internal interface NetworkMonitor {
    /**
     * true when a network becomes available, false when it is lost.
     */
    val statusUpdates: Flow<Boolean>
}
