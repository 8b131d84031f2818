/*
 * A full-screen ad activity that hosts a VAST player view, and pauses and resumes the ad's
 * close-button countdown as the activity pauses and resumes.
 */
package com.melrelix.playwiresdk.ads.fullscreen

import com.melrelix.playwiresdk.ads.adplayerview.PMVastAdPlayerView
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView

class PWVastFullScreenAdActivity : PWFullScreenAdActivity() {
    override fun setupPlayerView() {
        adPlayerView = PMVastAdPlayerView(this, fullScreenAd!!, PWAdPlayerView.Layout.Type.FULLSCREEN)
    }

    override fun onResume() {
        super.onResume()
        resumeAdContent()
    }

    override fun onPause() {
        super.onPause()
        pauseAdContent()
    }
}
