package com.melrelix.playwiresdk.config

/**
 * A data class that represents the configuration for the Playwire Ad SDK.
 * This class aggregates settings and ad unit configurations which are essential
 * for managing ad operations within the app.
 *
 * @property settings The global settings to apply across ad operations.
 * @property adUnits A list of configurations for individual ad units.
 */
@ConsistentCopyVisibility
internal data class PWRampConfig internal constructor(
    val settings: PWRampConfigSettings,
    val adUnits: List<PWAdUnitRampConfig>
)
