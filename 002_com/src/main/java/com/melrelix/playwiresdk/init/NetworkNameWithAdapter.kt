package com.melrelix.playwiresdk.init

import com.melrelix.playwiresdk.networks.PMNetworkAdapter

/**
 * Represents the result of a network initialization process.
 *
 * This data class is used internally to hold the name of a network (mapped from the configuration keys)
 * and the instantiated adapter associated with it.
 *
 * @param networkName The identifier of the network from the configuration file.
 * @param adapter The initialized network adapter, if any.
 */
internal data class NetworkNameWithAdapter(
    val networkName: String,
    val adapter: PMNetworkAdapter?
)
