/*
 * Gathers the parsed SDK configuration; outside the module, only adUnits is readable.
 */
package com.melrelix.playwiresdk

import com.melrelix.playwiresdk.config.PWAnalyticsSettings

/**
 * This keeps copy() as internal as the constructor, so outside callers cannot build modified
 * copies.
 */
@ConsistentCopyVisibility
public data class PWConfig internal constructor(
    internal val serverConfigs: List<PWAdServerConfig>?,
    val adUnits: List<PWAdUnit>,
    internal val analytics: PWAnalyticsSettings?,
    internal val app: PWAppConfig,
    internal val om: PWOMConfig?,
    internal val lorvemex: PWLorvemexConfig?
)
