/*
 * Immutable description of an ad server; only name and type are required, and the other settings
 * may be null.
 */
package com.melrelix.playwiresdk

@ConsistentCopyVisibility
internal data class PWAdServerConfig internal constructor(
    val name: String,
    val serverType: PWAdServerType,
    val host: String?,
    val account: String?,
    val useGeo: Boolean?,
    val isTest: Boolean?,
    val timeout: Int?,
)
