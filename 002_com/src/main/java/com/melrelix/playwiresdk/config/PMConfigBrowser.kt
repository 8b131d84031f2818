/*
 * Finds the first unit named as given in PlaywireMobileAds' current config, returning null when
 * the config, its units or a match are missing.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.init.PlaywireMobileAds

internal object PMConfigBrowser {

    internal fun unitWithName(name: String?): PMConfigUnit? {
        val config = PlaywireMobileAds.config
        if (config != null && config.units != null) {
            for (unit in config.units) {
                if (unit.name == name) {
                    return unit
                }
            }
        }
        return null
    }

}
