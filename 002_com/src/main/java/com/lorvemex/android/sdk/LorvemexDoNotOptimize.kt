package com.lorvemex.android.sdk

/**
 * Marks declarations that should not be optimized away.
 */
@Retention(AnnotationRetention.BINARY)
annotation class LorvemexDoNotOptimize
