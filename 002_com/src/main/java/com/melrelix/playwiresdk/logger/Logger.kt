/*
 * Declares the logging contract: an adjustable threshold, a structured log call and pluggable
 * writers.
 */
package com.melrelix.playwiresdk.logger

interface Logger {
    var currentLevel: LogLevel

    fun log(
        level: LogLevel,
        event: String,
        message: String? = null,
        data: Map<String, Any?>? = null
    )

    fun addWriter(writer: LogWriter)
}
