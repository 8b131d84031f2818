/*
 * Wraps createConfig so any parse failure, including an unknown enum name, is printed to standard
 * error and turns into null instead of an exception.
 */
package com.melrelix.playwiresdk.config

import org.json.JSONObject

/**
 * Used to convert json into appropriate PMConfig
 */
internal object PMConfigBuilder {

    internal fun configFromJson(json: JSONObject): PMConfig? {
        try {
            return createConfig(json)
        } catch (e: Exception) {
            System.err.println(e.message)
            return null
        }
    }

}
