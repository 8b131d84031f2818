/*
 * Holds the parsed SDK config. Because it is a data class with Array fields, the generated equals
 * compares those arrays by identity, not contents.
 */
package com.melrelix.playwiresdk

import com.melrelix.playwiresdk.config.PWAnalyticsSettings

data class PWConfig(val serverConfigs: Array<PWAdServerConfig>?,
                    val adUnits: Array<PWAdUnit>,
                    internal val analytics: PWAnalyticsSettings?,
                    val app: PWAppConfig,
                    val om: PWOMConfig?)
