package com.melrelix.playwiresdk.ads

/**
 * Model of the ad revenue value
 * @property network an ad network provider name
 * @property value an ad revenue value in [currency] currency
 * @property currency currency code
 */
public data class PWAdRevenue(val network: String?, val value: Double, val currency: String)
