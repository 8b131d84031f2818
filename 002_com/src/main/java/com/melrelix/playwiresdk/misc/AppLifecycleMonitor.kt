package com.melrelix.playwiresdk.misc

import kotlinx.coroutines.flow.Flow

/**
 * Reports the app moving between foreground and background.
 */
internal interface AppLifecycleMonitor {
    val state: Flow<AppLifecycleState>
}
