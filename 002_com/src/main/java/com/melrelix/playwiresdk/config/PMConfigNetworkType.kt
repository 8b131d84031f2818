/*
 * Lists the supported network kinds, each holding the fully qualified class name of its adapter.
 */
package com.melrelix.playwiresdk.config

internal enum class PMConfigNetworkType(val adapterName: String) {
    Mock("com.melrelix.playwiresdk.networks.PMMockNetworkAdapter"),
    Vast("com.melrelix.playwiresdk.networks.vast.PMVastNetworkAdapter"),
    VastGam("com.melrelix.playwiresdk.networks.vast.PMVastGamNetworkAdapter")
}
