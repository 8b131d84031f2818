/*
 * Top-level settings record; nullable fields may be absent, and categories and analytics are
 * visible only inside the module.
 */
package com.melrelix.playwiresdk.config

data class PWRampConfig_Settings(
    val publisherId: Int,
    val gamAppId: String,
    val appLovinId: String?,
    val storeUrl: String,
    val geo: Boolean?,
    val timeout: Int?,
    internal val categories: List<String>?,
    internal val analytics: PWAnalyticsSettings?,
    val amazon: PWRampConfig_Bidder?,
)
