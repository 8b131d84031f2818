/*
 * Lists the ad unit refresh modes, each giving its lowercase string through refreshType(), which
 * is visible only within the module.
 */
package com.melrelix.playwiresdk.config

enum class PWRampConfigAdUnitRefreshType {
    No {
        override fun refreshType(): String = "no"
    },

    Auto {
        override fun refreshType(): String = "auto"
    },

    Manual {
        override fun refreshType(): String = "manual"
    },

    Hybrid {
        override fun refreshType(): String = "hybrid"
    };

    internal abstract fun refreshType(): String
}
