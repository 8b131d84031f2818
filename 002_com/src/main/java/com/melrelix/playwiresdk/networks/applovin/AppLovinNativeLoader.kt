/*
 * Adapts a MAX native ad loader to the SDK's native loader interface. It registers itself at
 * construction as both the ad listener and the revenue listener, then forwards MAX events to
 * callbacks that load stores. A successful load destroys any previously held ad, keeps the new one
 * and passes it, with its network name, to the load callback. The load, failure and paid callbacks
 * are each cleared after firing, so each fires once until load stores it again. destroy releases
 * the held ad and drops the stored callbacks.
 */
package com.melrelix.playwiresdk.networks.applovin

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewLoaderInterface

class AppLovinNativeLoader(private val maNativeAdLoader: MaxNativeAdLoader) :
    MaxNativeAdListener(), PWNativeViewLoaderInterface, MaxAdRevenueListener {

    private var onFailed: ((String) -> Unit)? = null
    private var loadCallback: ((Any, String?) -> Unit)? = null
    private var currentNativeAd: MaxAd? = null
    override var onImpression: (() -> Unit)? = null
    private var onPaid: ((PWAdRevenue) -> Unit)? = null
    override var onClick: (() -> Unit)? = null

    init {
        // Registration happens only once, so every load on this instance reports to the callbacks
        // stored by the latest load call.
        maNativeAdLoader.setNativeAdListener(this)
        maNativeAdLoader.setRevenueListener(this)
    }

    override fun load(
        context: Context,
        adUnitId: String,
        request: Any?,
        listener: Any?,
        onPaid: ((PWAdRevenue) -> Unit)?,
        onFailed: ((String) -> Unit)?,
        loadCallback: (Any, String?) -> Unit
    ) {
        this.loadCallback = loadCallback
        this.onFailed = onFailed
        this.onPaid = onPaid
        maNativeAdLoader.loadAd()
    }

    override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
        // Handle the scenario where we need to renew the ad
        if (currentNativeAd != null) {
            maNativeAdLoader.destroy(currentNativeAd)
        }
        // Save ad to render it
        currentNativeAd = ad
        loadCallback?.invoke(ad, ad.networkName)
        // Clear the load callback for reuse
        loadCallback = null
    }

    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
        onFailed?.invoke(error.message)
        onFailed = null
    }

    override fun onNativeAdClicked(ad: MaxAd) {
        onClick?.invoke()
    }

    override fun destroy() {
        maNativeAdLoader.destroy(currentNativeAd)
        currentNativeAd = null
        loadCallback = null
        onFailed = null
        onPaid = null
    }

    override fun onAdRevenuePaid(maxAd: MaxAd) {
        // The impression is reported from the revenue event, just before the paid callback; unlike
        // onPaid, onImpression is kept for later events.
        onImpression?.invoke()
        onPaid?.invoke(
            PWAdRevenue(
                maxAd.networkName,
                maxAd.revenue,
                "USD"
            )
        )
        // Clear reference to listener
        onPaid = null
    }
}
