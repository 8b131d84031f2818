/*
 * Defines a full-screen ad that can be shown on an activity and passes its shown and closed events
 * to a full-screen delegate, if it has one.
 */
package com.melrelix.playwiresdk.ads.fullscreen

import android.app.Activity
import com.melrelix.playwiresdk.ads.PMAd
import com.melrelix.playwiresdk.ads.asFullScreenAdDelegate

interface PMFullScreenAd : PMAd {
    fun show(activity: Activity)

    fun notifyFullScreenClosed() {
        delegate?.asFullScreenAdDelegate()?.fullScreenAdClosed(this)
    }
    fun notifyFullScreenShowed() {
        delegate?.asFullScreenAdDelegate()?.fullScreenAdShowed(this)
    }
}
