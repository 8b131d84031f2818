/*
 * Defines the output sink that receives an already formatted message together with its level.
 */
package com.melrelix.playwiresdk.logger

interface LogWriter {
    fun write(level: LogLevel, message: String)
}
