/*
 * Holds an enabled flag and an integer limit, with an empty companion.
 */
package com.lorvemex.android.sdk

internal class Throttle(
    val enabled: Boolean,
    val limit: Int,
) {
    companion object
}
