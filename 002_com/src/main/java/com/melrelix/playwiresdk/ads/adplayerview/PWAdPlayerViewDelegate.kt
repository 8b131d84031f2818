/*
 * Callbacks for the close and full-screen buttons of a player view.
 */
package com.melrelix.playwiresdk.ads.adplayerview

interface PWAdPlayerViewDelegate {

    fun closePressed(adPlayerView: PWAdPlayerView)

    fun fullScreenPressed(adPlayerView: PWAdPlayerView)
}
