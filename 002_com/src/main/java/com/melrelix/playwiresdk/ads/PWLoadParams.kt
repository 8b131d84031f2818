/*
 * Gathers optional load settings through chained setters, each storing one value and returning
 * this same instance; fields never set stay null.
 */
package com.melrelix.playwiresdk.ads

/**
 * The PWLoadParams class holds optional ad loading parameters.
 */
class PWLoadParams {
    internal var targeting: Map<String, String>? = null
    internal var width: Int? = null
    internal var deviceOrientation: Int? = null

    /**
     * Stores the given map reference itself; a later call replaces it instead of merging keys.
     */
    fun withTargeting(targeting: Map<String, String>): PWLoadParams {
        this.targeting = targeting
        return this
    }

    fun withWidth(width: Int): PWLoadParams {
        this.width = width
        return this
    }

    fun withDeviceOrientation(deviceOrientation: Int): PWLoadParams {
        this.deviceOrientation = deviceOrientation
        return this
    }
}
