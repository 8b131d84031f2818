/*
 * Lists the ad formats, each paired with the lowercase identifier held in string.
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
