/*
 * Bidder kinds; each one supplies the lowercase name that bidType returns.
 */
package com.melrelix.playwiresdk.config

enum class PWAdUnitBidTypeRampConfig {
    Amazon {
        override fun bidType() = "amazon"
    };

    internal abstract fun bidType(): String
}
