/*
 * Holds SDK settings; the script URL and domain list may be null.
 */
package com.lorvemex.android.sdk

class SdkConfig(
    val scriptUrl: String?,
    val enabled: Boolean,
    val sampleRate: Double,
    val domains: Array<String>?,
    val environment: Environment,
) {
    companion object
}
