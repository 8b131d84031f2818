/*
 * Parses config text into a PWRampConfig, reports success or failure through PWNotifier first,
 * then calls the handler synchronously with the config, or null on any exception.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWNotifier
import org.json.JSONObject

internal class PWRampConfigParser : PWRampConfigParserProtocol {
    override fun parseConfig(data: String, handler: (PWRampConfig?) -> Unit) = handler(try {
        val json = JSONObject(data)
        val config = createRampConfig(json)
        val text = json.toString()
        PWNotifier.notifyEvent("configParserSuccess", false, null, hashMapOf("text" to text))
        config
    } catch (e: Exception) {
        // Empty input gets a placeholder so the error event still carries text.
        val text = data.takeIf(String::isNotEmpty) ?: "config file is empty"
        PWNotifier.notifyEvent("configParserError", true, null, hashMapOf("text" to text))
        null
    })
}
