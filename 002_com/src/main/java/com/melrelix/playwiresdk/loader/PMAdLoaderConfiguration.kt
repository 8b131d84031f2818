/*
 * Holds the per-loader options that PMAdLoader reads: unit name, activity, targeting, success rate
 * and mock mode. getCopy gives each built loader its own copy of these fields; the targeting
 * object itself is shared, not copied.
 */
package com.melrelix.playwiresdk.loader

import android.app.Activity
import com.melrelix.playwiresdk.ads.PMTargeting

class PMAdLoaderConfiguration constructor(val adUnitName: String) {

    var activity: Activity? = null

    var targeting : PMTargeting? = null

    var successRate: Double = 1.0

    var mock: Boolean = false

    fun getCopy(): PMAdLoaderConfiguration {
        val toRet = PMAdLoaderConfiguration(adUnitName)

        toRet.activity = activity
        toRet.successRate = successRate
        toRet.targeting = targeting
        toRet.mock = mock

        return toRet
    }
}
