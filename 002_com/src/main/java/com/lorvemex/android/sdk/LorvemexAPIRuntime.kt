package com.lorvemex.android.sdk

/**
 * Indicates runtime API.
 */
@Retention(AnnotationRetention.BINARY)
public annotation class LorvemexAPIRuntime
