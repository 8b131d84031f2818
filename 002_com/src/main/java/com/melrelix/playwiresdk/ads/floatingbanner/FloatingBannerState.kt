/*
 * Lifecycle stages of a floating banner, from preparation to placement.
 */
package com.melrelix.playwiresdk.ads.floatingbanner

internal enum class FloatingBannerState {
    PREPARING,
    PREPARED,
    INLINE,
    CORNERED
}
