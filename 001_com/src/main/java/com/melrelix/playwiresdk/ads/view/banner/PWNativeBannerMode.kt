/*
 * Maps exact ad dimensions onto the two native layout variants.
 */
package com.melrelix.playwiresdk.ads.view.banner

import com.melrelix.playwiresdk.PWAdSize

/**
 * Native banner layouts:
 *  - Small: 320x50
 *  - Medium: 300×250
 */
enum class PWNativeBannerMode {
    Small,
    Medium;

    companion object {
        private val smallAdSize = PWAdSize(320, 50)
        private val mediumAdSize = PWAdSize(300, 250)
        /**
         * The match uses PWAdSize equality, so only exactly 320x50 or 300x250 match; any other
         * size, or null, gives null.
         */
        fun forAdSize(adSize: PWAdSize?): PWNativeBannerMode? = when (adSize) {
            smallAdSize -> Small
            mediumAdSize -> Medium
            else -> null
        }
    }
}
