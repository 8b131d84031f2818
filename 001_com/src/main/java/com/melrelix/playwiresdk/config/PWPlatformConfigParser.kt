/*
 * Parses config text as JSON, builds a PWConfig with createStoreConfig, posts a success or failure
 * event, then calls the handler synchronously with the config or null.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.PWNotifier
import com.melrelix.playwiresdk.createStoreConfig
import org.json.JSONObject

/**
 * platform specific config parser
 */
class PWPlatformConfigParser : PWConfigParserProtocol {

    override fun parseConfig(
        data: String,
        handler: (PWConfig?) -> Unit
    ) {
        // Any exception from JSON parsing or from createStoreConfig falls to the catch branch.
        try {
            val rootJson = JSONObject(data)
            val jsonConfig = createStoreConfig(rootJson)

            // The success event carries the re-serialized JSON, whose spacing and key order may
            // differ from the input.
            val str = rootJson.toString()
            PWNotifier.notifyEvent(
                "configParserSuccess", false, null,
                hashMapOf("text" to str)
            )

            handler(jsonConfig)
        } catch (e: Exception) {
            // The failure event carries the raw text, or a fixed message when it is empty.
            val str = if (data.isEmpty()) {
                "config file is empty"
            } else {
                data
            }

            PWNotifier.notifyEvent(
                "configParserError", true, null,
                hashMapOf("text" to str)
            )

            handler(null)
        }
    }
}
