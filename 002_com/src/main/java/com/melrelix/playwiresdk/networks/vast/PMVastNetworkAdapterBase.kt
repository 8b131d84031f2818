/*
 * Shared adapter behaviour for the VAST networks. There is no SDK to start, so initialize reports
 * completion at once and isInitialized is always true. Subclasses only decide which network
 * createNetwork returns.
 */
package com.melrelix.playwiresdk.networks.vast

import android.content.Context
import com.melrelix.playwiresdk.config.PMConfigNetwork
import com.melrelix.playwiresdk.config.PMConfigUnitMode
import com.melrelix.playwiresdk.networks.PMNetworkAdapter

internal abstract class PMVastNetworkAdapterBase : PMNetworkAdapter {
    /**
     * onComplete runs synchronously, before initialize returns.
     */
    override fun initialize(context: Context, config: PMConfigNetwork, onComplete: () -> Unit) {
        // No initialization is needed for VAST
        onComplete()
    }

    override val isInitialized: Boolean
        get() {
            // VAST doesn't need initialization
            return true
        }

    /**
     * Only Banner and Interstitial units are accepted; every other mode returns false.
     */
    override fun supportsMode(mode: PMConfigUnitMode): Boolean {
        return when (mode) {
            PMConfigUnitMode.Banner, PMConfigUnitMode.Interstitial -> true
            else -> false
        }
    }
}
