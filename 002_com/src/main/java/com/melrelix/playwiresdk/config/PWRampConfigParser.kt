package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.info
import org.json.JSONObject

@Suppress("TooGenericExceptionCaught")
internal class PWRampConfigParser(
) : PWRampConfigParserProtocol {

    /**
     * Any exception during parsing leads to an error log and handler(null). The handler runs once,
     * outside the try, so an exception it throws is not taken for a parse error.
     */
    override fun parseConfig(data: String, handler: (PWRampConfig?) -> Unit) {
        val result = try {
            val json = JSONObject(data)
            val rampConfig = createRampConfig(json)
            // json.toString returns minified
            val jsonString = json.toString()
            LoggerImpl.shared.info("configParserSuccess", data = mapOf("text" to jsonString))

            rampConfig
        } catch (exception: Exception) {
            LoggerImpl.shared.error(
                "configParser",
                data = mapOf("text" to (data.ifEmpty { "config file is empty" }))
            )
            null
        }

        handler(result)
    }
}
