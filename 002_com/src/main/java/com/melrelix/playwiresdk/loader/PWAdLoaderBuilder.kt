/*
 * A fluent builder for ad loader options. Each with overload sets one field and returns the
 * builder. Every build method hands the new loader a copy of the configuration, so later with
 * calls do not change loaders that were already built.
 */
package com.melrelix.playwiresdk.loader

import android.app.Activity
import android.content.Context
import com.melrelix.playwiresdk.ads.PMTargeting

class PWAdLoaderBuilder constructor(adUnitName: String) {

    private val configuration: PMAdLoaderConfiguration = PMAdLoaderConfiguration(adUnitName)

    fun with(activity: Activity): PWAdLoaderBuilder {
        this.configuration.activity = activity
        return this
    }

    fun with(successRate: Double): PWAdLoaderBuilder {
        this.configuration.successRate = successRate
        return this
    }

    fun with(targeting: PMTargeting) : PWAdLoaderBuilder {
        this.configuration.targeting = targeting
        return this
    }

    fun with(mock: Boolean): PWAdLoaderBuilder {
        this.configuration.mock = mock
        return this
    }

    fun buildBannerAdLoader(context: Context): PMBannerAdLoader {
        return PMBannerAdLoader(context, configuration.getCopy())
    }

    fun buildInterstitialAdLoader(): PMInterstitialAdLoader {
        return PMInterstitialAdLoader(configuration.getCopy())
    }
}
