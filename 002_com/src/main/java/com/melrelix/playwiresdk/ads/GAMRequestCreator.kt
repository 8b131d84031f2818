/*
 * Turns Playwire targeting into Google Ad Manager custom targeting. targeting merges the per-call
 * maps, SDK-wide targeting and configured app categories into one map, and builder copies each
 * pair onto the caller's AdManagerAdRequest.Builder.
 */
package com.melrelix.playwiresdk.ads

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.PWAppConfig
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.PlaywireSDK

class GAMRequestCreator {
    /**
     * Builds and returns an adRequestBuilder with the Playwire targeting parameters included
     */
    fun builder(
        adRequestBuilder: AdManagerAdRequest.Builder,
        adUnitTargeting: Map<String, String>? = null,
        loadTargeting: Map<String, String>? = null,
        unitTargeting: PWTargeting? = null,
        bidTargeting: Map<String, String>? = null
    ): AdManagerAdRequest.Builder {
        // Building the map through targeting keeps builder and direct targeting callers in
        // agreement on the key-value set.
        val targets = targeting(adUnitTargeting, loadTargeting, unitTargeting, bidTargeting)
        for ((key, value) in targets) {
            adRequestBuilder.addCustomTargeting(key, value)
        }
        // This is the same builder instance the caller passed in, now carrying the custom
        // targeting, so calls can be chained.
        return adRequestBuilder
    }

    /**
     * Returns a key-value map of targeting keys / values that Playwire passes to SDKs
     */
    fun targeting(
        adUnitTargeting: Map<String, String>? = null,
        loadTargeting: Map<String, String>? = null,
        unitTargeting: PWTargeting? = null,
        bidTargeting: Map<String, String>? = null
    ): Map<String, String> {
        val globalTargeting = PlaywireSDK.targeting
        val requestTargeting = PWTargeting()
        requestTargeting.add(adUnitTargeting)
        requestTargeting.add(loadTargeting)
        requestTargeting.add(globalTargeting)
        requestTargeting.add(unitTargeting)
        requestTargeting.add(bidTargeting)
        // Skipped when config, app or categories is null or the list is empty, so no blank
        // sitecont_cat value is sent. For example, games and puzzle become "games,puzzle".
        PlaywireSDK.config?.app?.categories?.let { categories  ->
            if (categories.isNotEmpty()) {
                requestTargeting.add(mapOf("sitecont_cat" to categories.joinToString(",")))
            }
        }
        return requestTargeting.targeting
    }
}
