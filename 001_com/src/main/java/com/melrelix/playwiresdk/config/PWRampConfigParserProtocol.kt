/*
 * Contract for turning config text into a PWRampConfig, delivered through a callback that may
 * receive null.
 */
package com.melrelix.playwiresdk.config

internal interface PWRampConfigParserProtocol {
    fun parseConfig(data: String, handler: (PWRampConfig?) -> Unit)
}
