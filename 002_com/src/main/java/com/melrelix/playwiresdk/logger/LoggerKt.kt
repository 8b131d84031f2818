/*
 * Offers shorthand extensions that call log at a fixed level; the JvmName annotation gives Java
 * callers the LoggerKt class name.
 */
@file:JvmName("LoggerKt")

package com.melrelix.playwiresdk.logger

fun Logger.info(event: String, message: String? = null, data: Map<String, Any?>? = null) =
    log(LogLevel.INFO, event, message, data)

fun Logger.warning(event: String, message: String? = null, data: Map<String, Any?>? = null) =
    log(LogLevel.WARNING, event, message, data)

fun Logger.error(event: String, message: String? = null, data: Map<String, Any?>? = null) =
    log(LogLevel.ERROR, event, message, data)
