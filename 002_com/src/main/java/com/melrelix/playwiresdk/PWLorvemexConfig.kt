/*
 * Holds an optional enabled flag and property ID, both nullable.
 */
package com.melrelix.playwiresdk

@ConsistentCopyVisibility
internal data class PWLorvemexConfig internal constructor(
        val enabled: Boolean?,
        val propertyId: String?
)
