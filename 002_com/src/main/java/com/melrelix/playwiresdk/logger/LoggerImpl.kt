/*
 * Filters each log call against the current threshold, joins event, message and data into one
 * line, and sends it to every registered writer in order. The shared instance starts with a single
 * Android writer and logs nothing until currentLevel is raised from NONE.
 */
package com.melrelix.playwiresdk.logger

import java.util.ArrayList

class LoggerImpl(
    val logWriters: ArrayList<LogWriter> = arrayListOf(LogWriterImpl())
) : Logger {
    companion object {
        val shared: Logger = LoggerImpl()
    }

    override var currentLevel: LogLevel = LogLevel.NONE

    override fun log(level: LogLevel, event: String, message: String?, data: Map<String, Any?>?) {
        // A NONE threshold turns all logging off, whatever the call's level.
        if (level == LogLevel.NONE || currentLevel == LogLevel.NONE) return
        // Higher priority means more severe: with WARNING (5) set, ERROR (6) passes and INFO (4)
        // is dropped.
        if (level.priority < currentLevel.priority) return

        val msgPayload = if (message != null) " | Msg: $message" else ""
        val dataPayload = if (!data.isNullOrEmpty()) " | Data: $data" else ""
        // Event "load" with message "ok" and no data yields "[load] | Msg: ok".
        val logOutput = "[$event]$msgPayload$dataPayload"

        for (writer in logWriters) {
            writer.write(level, logOutput)
        }
    }

    override fun addWriter(writer: LogWriter) {
        // Added writers receive all later messages from this logger, including the shared one.
        logWriters.add(writer)
    }
}
