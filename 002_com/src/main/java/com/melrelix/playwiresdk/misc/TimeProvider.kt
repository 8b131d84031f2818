package com.melrelix.playwiresdk.misc

internal interface TimeProvider {
    /**
     * Milliseconds since the epoch.
     */
    fun now(): Long
}
