/*
 * Loads one Google native ad per load call. Video starts muted or not according to the SDK's mute
 * setting. The request must be an AdManagerAdRequest. Each loaded ad goes to loadCallback, and its
 * paid events are forwarded to onPaid as PWAdRevenue. The built AdLoader is held in a field until
 * destroy clears it.
 */
package com.melrelix.playwiresdk.ads.view.nativead

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.getRevenue

class PWNativeViewLoader : PWNativeViewLoaderInterface {

    private var adLoader: AdLoader? = null

    override fun load(
        context: Context,
        adUnitId: String,
        request: Any?,
        listener: Any?,
        onPaid: ((PWAdRevenue) -> Unit)?,
        onFailed: ((String) -> Unit)?,
        loadCallback: (Any) -> Unit
    ) {
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(PlaywireSDK.isMuted())
            .build()

        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()

        // A null request or one of any other type is reported through onFailed and returns before
        // any loader is built, so loadCallback never runs.
        val managerRequest = request as? AdManagerAdRequest ?: run {
            onFailed?.invoke("PWNativeViewLoader expected AdManagerAdRequest but got ${request?.javaClass?.name ?: "null"}")
            return
        }
        // Without a usable listener an empty AdListener is attached, so load failures reach no
        // caller callback.
        val adListener = listener as? AdListener ?: object : AdListener() {}

        adLoader = AdLoader.Builder(context, adUnitId)
            .forNativeAd { ad ->
                ad.setOnPaidEventListener { adValue ->
                    ad.responseInfo?.loadedAdapterResponseInfo?.let {
                        onPaid?.invoke(PWAdRevenue(it.adSourceName, getRevenue(adValue), adValue.currencyCode))
                    }
                }
                loadCallback(ad)
            }.withAdListener(adListener)
            .withNativeAdOptions(adOptions)
            .build()

        adLoader?.loadAd(managerRequest)
    }

    override fun destroy() {
        adLoader = null
    }
}
