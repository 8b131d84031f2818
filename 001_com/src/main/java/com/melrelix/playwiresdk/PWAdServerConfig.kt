/*
 * Describes one ad server; every field except name and serverType may be null.
 */
package com.melrelix.playwiresdk

data class PWAdServerConfig(
    val name: String,
    val serverType: PWAdServerType,
    val host: String?,
    val account: String?,
    val useGeo: Boolean?,
    val isTest: Boolean?,
    val timeout: Int?
)
