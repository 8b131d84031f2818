/*
 * Builds a debug message prefix from the shared process seed, with its length cached.
 */
package com.lorvemex.android.sdk

internal object DebugKeys {
    val debugPrefix = "${SdkUtils.hashToId("debug", ConfigHolder.Seed.seed)}:"
    val debugPrefixLength = debugPrefix.length
}
