package com.melrelix.playwiresdk.security

/**
 * Delegate interface for receiving security service callbacks.
 */
interface SecurityServiceDelegate {
    /**
     * Called when an ad is blocked.
     */
    fun didBlockAd(placementId: String?)
}
