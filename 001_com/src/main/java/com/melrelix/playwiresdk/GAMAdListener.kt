/*
 * Forwards the banner view's Mobile Ads callbacks to the listener of the PWAdNetwork_GAM that
 * created the view. When an ad loads, it also resizes the container through the size manager and
 * starts the paid-event wait. Load failures pass on only the error message.
 */
package com.melrelix.playwiresdk

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWError

import java.lang.ref.WeakReference

internal class GAMAdListener(adView: AdManagerAdView,
                             private val gam: PWAdNetwork_GAM,
) : AdListener() {
    /**
     * Held weakly so the listener does not keep the view alive; once the view is collected,
     * onAdLoaded does nothing.
     */
    private val weakAdView = WeakReference(adView)

    override fun onAdLoaded() {
        weakAdView.get()?.let { adView ->
            // Resize the container to the loaded ad size
            val adSize = adView.adSize
            if (adSize != null) {
                gam.sizeManager?.resizeAdView(adSize.width, adSize.height)
            }
            gam.listener?.onAdLoaded(PWAd(PWAdNetworkType.GAM, adView, null))
            // The paid-event wait starts only after onAdLoaded has been reported, once for each
            // banner load.
            gam.launchAdPaidTimeout(adView.responseInfo)
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        gam.listener?.onAdLoadFailed(PWError(error.message))
    }

    override fun onAdOpened() {
        gam.listener?.onAdExpanded()
    }

    override fun onAdClosed() {
        gam.listener?.onAdCollapsed()
    }

    override fun onAdImpression() {
        gam.listener?.onAdImpression()
    }

    override fun onAdClicked() {
        gam.listener?.onAdClicked()
    }
}
