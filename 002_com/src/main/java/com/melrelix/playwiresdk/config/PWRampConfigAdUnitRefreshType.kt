package com.melrelix.playwiresdk.config

/**
 * Enum class representing the types of ad refresh behaviors available in the Playwire Ad SDK.
 *
 * @property No No refresh.
 * @property Auto Automatic refresh.
 * @property Manual Manual refresh.
 * @property Hybrid Hybrid refresh.
 */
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

    /**
     * Returns the spelling used in the config file, matching the values listed on
     * PWRampConfigAdUnitRefresh.type.
     */
    internal abstract fun refreshType(): String
}
