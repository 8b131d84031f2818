package com.melrelix.playwiresdk.config

/**
 * A data class that holds the refresh settings for an ad unit in the Playwire Ad SDK.
 * This includes details about the type of refresh and the rate at which it should occur.
 *
 * @property type Indicates the refresh behavior. This can be null
 *                if the type is not specified.
 * @property rate The refresh rate in seconds. This value can be null.
 */
@ConsistentCopyVisibility
data class PWRampConfigAdUnitRefresh internal constructor(
    val type: PWRampConfigAdUnitRefreshType?, // null | "no" | "auto" | "manual" | "hybrid"
    val rate: Int? // refresh rate in seconds
)
