/*
 * The two values the lifecycle monitor emits for foreground and background.
 */
package com.melrelix.playwiresdk.misc

internal enum class AppLifecycleState {
    FOREGROUND,
    BACKGROUND
}
