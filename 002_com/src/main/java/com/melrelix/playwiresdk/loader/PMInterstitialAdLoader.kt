/*
 * Loads a full-screen interstitial through the base loader's gates and network waterfall. A filled
 * network is converted with asInterstitial, and a failed load is passed on to the caller as null.
 */
package com.melrelix.playwiresdk.loader

import android.content.Context
import com.melrelix.playwiresdk.ads.fullscreen.PMFullScreenAd

// PMInterstitial Ad Loader
// ------------------------------------------------------------------------------

class PMInterstitialAdLoader(configuration: PMAdLoaderConfiguration) : PMAdLoader(configuration) {

    /// Load
    // -------------------------------------------------------------

    fun load(context: Context, onAdResult: (PMFullScreenAd?) -> Unit) {
        super.load(context) { network ->
            if (network == null) {
                onAdResult(null)
            } else {
                val interstitial = network.asInterstitial(this)
                onAdResult(interstitial)
            }
        }
    }
}
