/*
 * Screen corners where a floating view can be placed when cornered.
 */
package com.melrelix.playwiresdk.ads.floatingbanner

enum class FloatingViewCorner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
