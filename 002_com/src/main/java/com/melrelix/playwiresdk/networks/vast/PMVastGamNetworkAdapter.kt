/*
 * Adapter that creates a new PMVastGamNetwork each time createNetwork is called.
 */
package com.melrelix.playwiresdk.networks.vast

import com.melrelix.playwiresdk.networks.PMNetwork

internal class PMVastGamNetworkAdapter : PMVastNetworkAdapterBase() {
    override fun createNetwork(): PMNetwork {
        return PMVastGamNetwork()
    }
}
