/*
 * Fills a Google Ad Manager request builder with custom targeting key-value pairs and returns that
 * same builder for chaining. Targeting comes from four sources merged into one map, then app
 * categories are added when configured.
 */
package com.melrelix.playwiresdk.ads

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.PlaywireSDK

class GAMRequestCreator {
    fun builder(
        adRequestBuilder: AdManagerAdRequest.Builder,
        adUnitTargeting: Map<String, String>?,
        loadTargeting: Map<String, String>?,
        unitTargeting: PWTargeting
    ): AdManagerAdRequest.Builder {
        // Sources are merged in this order: ad unit, per-load, SDK-wide, then unit targeting; null
        // maps are passed straight to add.
        val targeting =
            PWTargeting()
                .add(adUnitTargeting)
                .add(loadTargeting)
                .add(PlaywireSDK.targeting)
                .add(unitTargeting)
                .targeting

        targeting.forEach { (key, value) -> adRequestBuilder.addCustomTargeting(key, value) }

        // Skipped if config, app or categories is null; ["games","puzzle"] becomes "games,puzzle".
        PlaywireSDK.config?.app?.categories?.let {
            val formattedCategories = it.joinToString(",")
            adRequestBuilder.addCustomTargeting("sitecont_cat", formattedCategories)
        }

        return adRequestBuilder
    }
}
