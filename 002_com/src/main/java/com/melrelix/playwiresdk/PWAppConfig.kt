/*
 * Groups app-level IDs, a store URL and categories, with every field nullable.
 */
package com.melrelix.playwiresdk

internal data class PWAppConfig(
        val gamAppId: String?,
        val appLovinAppId: String?,
        val storeUrl: String?,
        val categories: List<String>?
)
