/*
 * Turns raw config text into a validated PMConfig: the text is parsed as JSON, mapped by
 * PMConfigBuilder, then checked by validateConfig, and any failing step logs an error and reports
 * null.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import org.json.JSONObject

internal class PMConfigParser : PMConfigParserInterface {
    override fun parseConfigData(data: String, handler: (PMConfig?) -> Unit) {
        val json = try {
            JSONObject(data)
        } catch (e: Exception) {
            // Handle JSON parsing error
            LoggerImpl.shared.error("ConfigJsonParsingError")
            handler(null)
            return
        }

        val config = PMConfigBuilder.configFromJson(json)

        if (config == null) {
            LoggerImpl.shared.error("ConfigJsonParsingError")
            handler(null)
            return
        }

        if (!validateConfig(config)) {
            LoggerImpl.shared.error("ConfigValidationError", "Config validation error")
            handler(null)
            return
        }

        handler(config)
    }

    private fun validateConfig(config: PMConfig): Boolean {
        // A config with no units is valid.
        val units = config.units ?: return true

        val unitNames = mutableSetOf<String>()

        for (unit in units) {
            val unitName = unit.name

            // Check for duplicate unit names
            if (unitNames.contains(unitName)) {
                return false
            }
            unitNames.add(unitName)

            // Check network configurations
            unit.networks?.forEach { unitNetwork ->
                val networks = config.networks ?: return false
                // Each referenced network must be in the map under its name; Vast units need vast
                // settings, VastGam units need vastGam settings, and Mock needs nothing.
                val networkType = networks[unitNetwork.name] ?: return false

                when (networkType.type) {
                    PMConfigNetworkType.Vast -> {
                        if (unitNetwork.vast == null) {
                            return false
                        }
                    }
                    PMConfigNetworkType.VastGam -> {
                        if (unitNetwork.vastGam == null) {
                            return false
                        }
                    }
                    else -> { /* no-op */ }
                }
            }
        }

        return true
    }
}
