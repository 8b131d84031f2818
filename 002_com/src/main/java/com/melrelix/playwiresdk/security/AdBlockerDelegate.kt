package com.melrelix.playwiresdk.security

/**
 * Delegate for receiving events from the ad blocker.
 */
interface AdBlockerDelegate {
    /**
     * Called when the ad blocker requests a reload of the ad.
     */
    fun onRequestReload()
}
