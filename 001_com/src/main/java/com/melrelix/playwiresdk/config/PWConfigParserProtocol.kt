/*
 * Contract for turning raw config text into a PWConfig; the handler receives either the config or
 * null.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWConfig

/**
 * base config parser interface
 */
interface PWConfigParserProtocol {
    fun parseConfig(
        data: String,
        handler: (PWConfig?) -> Unit
    )
}
