/*
 * Declares parsing of config text into a PMConfig or null via a callback.
 */
package com.melrelix.playwiresdk.config

internal interface PMConfigParserInterface {
    fun parseConfigData(data: String, handler: (PMConfig?) -> Unit)
}
