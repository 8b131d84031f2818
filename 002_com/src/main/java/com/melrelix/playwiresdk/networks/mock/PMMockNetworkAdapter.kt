/*
 * Mock adapter that initializes at once, supports only the Interstitial and Banner modes, and
 * hands out a fresh PMMockNetwork from each createNetwork call.
 */
package com.melrelix.playwiresdk.networks.mock

import android.content.Context
import com.melrelix.playwiresdk.config.PMConfigNetwork
import com.melrelix.playwiresdk.config.PMConfigUnitMode
import com.melrelix.playwiresdk.networks.PMNetwork
import com.melrelix.playwiresdk.networks.PMNetworkAdapter

internal class PMMockNetworkAdapter : PMNetworkAdapter {

    private var initialized = false

    override fun initialize(context: Context, config: PMConfigNetwork, onComplete: () -> Unit) {
        // The flag is set before the callback, so code in onComplete already sees isInitialized as
        // true.
        initialized = true
        onComplete()
    }

    override val isInitialized: Boolean
        get() = initialized

    override fun supportsMode(mode: PMConfigUnitMode): Boolean = mode == PMConfigUnitMode.Interstitial || mode == PMConfigUnitMode.Banner

    override fun createNetwork(): PMNetwork = PMMockNetwork()
}
