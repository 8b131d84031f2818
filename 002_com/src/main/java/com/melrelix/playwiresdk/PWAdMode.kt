/*
 * Lists the supported ad formats, each paired with its string identifier.
 */
package com.melrelix.playwiresdk

enum class PWAdMode(val string: String) {
    Banner("banner"),
    Interstitial("interstitial"),
    Rewarded("rewarded_ad"),
    AppOpenAd("app_open"),
    RewardedInterstitial("rewarded_interstitial"),
    Native("native_ad")
}
