/*
 * Carries optional app identifiers, a store URL and a category list.
 */
package com.melrelix.playwiresdk

data class PWAppConfig(
        val gamAppId: String?,
        val appLovinAppId: String?,
        val storeUrl: String?,
        val categories: List<String>?
)
