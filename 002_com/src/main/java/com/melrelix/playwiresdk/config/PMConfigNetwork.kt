/*
 * Wraps a network type, with a shared mock instance in the Default companion.
 */
package com.melrelix.playwiresdk.config

/**
 * Network configuration
 */
internal data class PMConfigNetwork(
    val type: PMConfigNetworkType
) {
    companion object Default {
        val mock: PMConfigNetwork = PMConfigNetwork(PMConfigNetworkType.Mock)
    }
}
