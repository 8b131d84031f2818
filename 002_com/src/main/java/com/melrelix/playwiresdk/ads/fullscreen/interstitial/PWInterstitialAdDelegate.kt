/*
 * Delegate interface for interstitial events; it adds nothing to PWFullScreenAdDelegate.
 */
package com.melrelix.playwiresdk.ads.fullscreen.interstitial

import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAdDelegate

interface PWInterstitialAdDelegate: PWFullScreenAdDelegate {
}
