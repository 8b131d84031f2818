/*
 * Full-screen ad activity that shows the mock player view in the FULLSCREEN layout; it throws if
 * fullScreenAd is null.
 */
package com.melrelix.playwiresdk.networks.mock

import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView
import com.melrelix.playwiresdk.ads.fullscreen.PWFullScreenAdActivity

class PWMockInterstitialActivity : PWFullScreenAdActivity() {

    override public fun setupPlayerView() {
        adPlayerView = PMMockAdPlayerView(this, fullScreenAd!!, PWAdPlayerView.Layout.Type.FULLSCREEN)
    }
}
