package com.melrelix.playwiresdk.ads

/**
 * Base delegate interface for ad events.
 */
interface PWAdDelegate {
    /** Called when an ad is successfully impressed/shown on screen */
    fun adImpressed(ad: PMAd)
    /** Called when an ad is clicked */
    fun adClicked(ad: PMAd)
}
