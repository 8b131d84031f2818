package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.createStoreConfig
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.info
import org.json.JSONObject

/**
* Parses configuration data from JSON format into a PWConfig object. This implementation
* ensures that the data is correctly formatted and extracts necessary configuration details,
* handling potential parsing errors gracefully.
*/
class PWPlatformConfigParser : PWConfigParserProtocol {
    /**
     * Parses the provided string data into a PWConfig object. This method parses the
     * JSON string and builds the store configuration from it. In case of parsing errors, it
     * passes null to the handler and logs the error.
     * @param data String containing JSON formatted data to be parsed.
     * @param handler Function to handle the parsed PWConfig object or null in case of failure.
     */
    override fun parseConfig(data: String, handler: (PWConfig?) -> Unit) {
        // Failures from both JSON parsing and createStoreConfig end up in the catch, and the
        // handler then receives null.
        try {
            val raw = JSONObject(data)
            val config = createStoreConfig(raw)
            // This logs the compact re-serialized JSON, not the input text as received.
            LoggerImpl.shared.info(
                event = "configParserSuccess",
                data = mapOf("text" to raw.toString())
            )
            handler(config)
        } catch (ex: Exception) {
            // An empty input is replaced by a readable note so the log entry is not blank.
            val text = if(data.isEmpty()) { "config file is empty" } else { data }
            LoggerImpl.shared.error(
                event = "configParser",
                data = mapOf("text" to text)
            )
            handler(null)
        }
    }
}
