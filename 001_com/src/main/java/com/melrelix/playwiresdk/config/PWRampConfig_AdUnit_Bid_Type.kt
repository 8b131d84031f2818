/*
 * Enumerates bidder types; each constant supplies its lowercase name through bidType.
 */
package com.melrelix.playwiresdk.config

enum class PWRampConfig_AdUnit_Bid_Type {
    Amazon {
        override fun bidType(): String { return "amazon" }
    };

    internal abstract fun bidType(): String
}
