/*
 * Prints formatted messages to the Android system log under a single tag.
 */
package com.melrelix.playwiresdk.logger

import android.util.Log

class LogWriterImpl(private val tag: String = "PlaywireSDK") : LogWriter {
    override fun write(level: LogLevel, message: String) {
        // NONE still maps to a priority, so it must be filtered here or it would print.
        if (level == LogLevel.NONE) return
        Log.println(level.priority, tag, message)
    }
}
