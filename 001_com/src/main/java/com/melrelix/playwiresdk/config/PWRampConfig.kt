/*
 * Pairs the parsed settings with the list of ad unit configs.
 */
package com.melrelix.playwiresdk.config

data class PWRampConfig(val settings: PWRampConfig_Settings,
                        val adUnits: List<PWRampConfig_AdUnit>)
