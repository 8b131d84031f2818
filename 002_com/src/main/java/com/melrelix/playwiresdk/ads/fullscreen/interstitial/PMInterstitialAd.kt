/*
 * Marker interface for PM interstitial ads; it adds nothing to PMFullScreenAd.
 */
package com.melrelix.playwiresdk.ads.fullscreen.interstitial

import com.melrelix.playwiresdk.ads.fullscreen.PMFullScreenAd

interface PMInterstitialAd: PMFullScreenAd {
}
