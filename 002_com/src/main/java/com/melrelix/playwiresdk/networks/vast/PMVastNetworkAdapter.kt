/*
 * Adapter that creates a new plain PMVastNetwork each time createNetwork is called.
 */
package com.melrelix.playwiresdk.networks.vast

import com.melrelix.playwiresdk.networks.PMNetwork

internal class PMVastNetworkAdapter : PMVastNetworkAdapterBase() {
    override fun createNetwork(): PMNetwork {
        return PMVastNetwork()
    }
}
