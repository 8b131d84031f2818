/*
 * Gives wall-clock time, which moves if the device clock changes.
 */
package com.melrelix.playwiresdk.misc

internal class TimeProviderImpl : TimeProvider {
    override fun now(): Long = System.currentTimeMillis()
}
