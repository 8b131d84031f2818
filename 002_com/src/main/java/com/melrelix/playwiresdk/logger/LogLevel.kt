/*
 * Ties each log level to the Android Log priority that writers print it at.
 */
package com.melrelix.playwiresdk.logger

import android.util.Log

enum class LogLevel(val priority: Int) {
    NONE(Log.DEBUG),
    ERROR(Log.ERROR),
    WARNING(Log.WARN),
    INFO(Log.INFO)
}
