package com.melrelix.playwiresdk

import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType

/**
 * Supplies ad networks for ad units; a lookup by type may return null.
 */
interface PWAdNetworkProviderInterface {
    /**
     * Returns available ad networks that might be used for ad unit
     */
    fun getAvailableAdNetworks() : List<PWAdNetwork>
    /**
     * Returns ad network of required type
     * @param type - required ad network type
     */
    fun getAdNetworkForType(type: PWAdNetworkType) : PWAdNetwork?
}
