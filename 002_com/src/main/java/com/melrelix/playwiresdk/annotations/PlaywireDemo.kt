package com.melrelix.playwiresdk.annotations

/**
 * Marks API meant for the SDK's demo and test apps (e.g. PlaywireSDK.addLogWriter).
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class PlaywireDemo
