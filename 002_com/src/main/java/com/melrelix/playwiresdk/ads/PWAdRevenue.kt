package com.melrelix.playwiresdk.ads

/**
 * PWAdRevenue represents ad revenue information.
 *
 * @property network Network partner name for third party ads.
 * @property value Revenue value of the ad.
 * @property currency Currency of the `value` field.
 */
data class PWAdRevenue(
    val network: String?,
    val value: Double,
    val currency: String
)
