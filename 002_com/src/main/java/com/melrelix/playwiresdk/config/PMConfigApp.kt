/*
 * Holds app-level settings from the config, with each field null when its key was absent.
 */
package com.melrelix.playwiresdk.config

internal data class PMConfigApp(val storeUrl: String?,
                       val childProtection: Boolean?,
                       val publisherUrl: String?,
                       val categories: Array<String>?)
