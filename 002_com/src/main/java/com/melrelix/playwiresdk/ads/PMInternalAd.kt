package com.melrelix.playwiresdk.ads

import com.melrelix.playwiresdk.networks.PMNetwork

/**
 * Interface for objects that represent internal/private PMAd objects.
 */
internal interface PMInternalAd : PMAd {
    /** Network associated with this ad */
    val network: PMNetwork
}
