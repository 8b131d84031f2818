package com.melrelix.playwiresdk.networks

import android.content.Context
import com.melrelix.playwiresdk.config.PMConfigNetwork
import com.melrelix.playwiresdk.config.PMConfigUnitMode

/**
 * An interface for the initialization of an ad network
 */
internal interface PMNetworkAdapter {
    /**
     * Asynchronously initialize the network.
     *
     * @param context Context necessary for ad loading and initialization
     * @param config Configuration provided from PlayWire for the network
     * @param onComplete Callback when completed initialization
     */
    fun initialize(context: Context, config: PMConfigNetwork, onComplete: () -> Unit)

    /**
     * If the network has been initialized
     */
    val isInitialized: Boolean

    /**
     * Creates an instance of the ad network to be used to load ads.
     */
    fun createNetwork(): PMNetwork

    /**
     * If the network supports a specific mode.
     */
    fun supportsMode(mode: PMConfigUnitMode): Boolean
}
