/*
 * Lists the ad unit kinds a ramp config can name; createAdUnit matches each ad unit's "unit"
 * string against adMode() to choose one.
 */
package com.melrelix.playwiresdk.config

enum class PWRampConfigAdUnitUnit {
    Banner {
        override fun adMode() = "banner"
    },
    Interstitial {
        override fun adMode() = "interstitial"
    },
    Rewarded {
        override fun adMode() = "rewarded_ad"
    },
    AppOpenAd {
        override fun adMode() = "app_open"
    },
    RewardedInterstitial {
        override fun adMode() = "rewarded_interstitial"
    },
    Native {
        override fun adMode() = "native_ad"
    };

    internal abstract fun adMode(): String
}
