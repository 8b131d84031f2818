package com.melrelix.playwiresdk.config

/**
 * Enum class representing the types of advertisements available in the PlayWire SDK.
 * Each type corresponds to a specific format of advertisement supported by the SDK.
 *
 * @property Banner Represents a banner ad format.
 * @property Interstitial Represents an interstitial ad format.
 * @property Rewarded Represents a rewarded ad format.
 * @property AppOpenAd Represents an app open ad format.
 * @property Native Represents a native ad format.
 */
enum class PWRampConfigAdUnitUnit {
    Banner {
        override fun adMode(): String = "banner"
    },
    Interstitial {
        override fun adMode(): String = "interstitial"
    },
    Rewarded {
        override fun adMode(): String = "rewarded_ad"
    },
    AppOpenAd {
        override fun adMode(): String = "app_open"
    },
    RewardedInterstitial {
        override fun adMode(): String = "rewarded_interstitial"
    },
    Native {
        override fun adMode(): String = "native_ad"
    };

    /**
     * These strings do not follow the enum names; Rewarded is "rewarded_ad", AppOpenAd is
     * "app_open" and Native is "native_ad", so they cannot be derived from name().
     */
    internal abstract fun adMode(): String
}
