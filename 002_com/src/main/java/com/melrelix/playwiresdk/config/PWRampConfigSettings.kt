package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWLorvemexConfig

/** Contains global config settings for the ramp config */
@ConsistentCopyVisibility
internal data class PWRampConfigSettings internal constructor(
    val publisherId: Int,
    val gamAppId: String,
    val appLovinId: String?,
    val storeUrl: String,
    val geo: Boolean?,
    val timeout: Int?,
    internal val categories: List<String>?,
    internal val analytics: PWAnalyticsSettings?,
    val amazon: PWBidderRampConfig?,
    val lorvemexConfig: PWLorvemexConfig?
)
