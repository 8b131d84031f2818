/*
 * Loads a Google Mobile Ads native ad through an AdLoader for an Ad Manager request, with video
 * set to start muted when PlaywireSDK.isMuted is true. load checks the request type first and
 * reports a mismatch through onFailed without loading. Otherwise it builds a loader whose
 * native-ad handler routes paid events to onPaid and passes the ad and its source name to
 * loadCallback. The loader is held in a field until destroy drops it.
 */
package com.melrelix.playwiresdk.ads.view.nativead

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.melrelix.playwiresdk.revenue
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.PWAdRevenue

class PWNativeViewLoader() : PWNativeViewLoaderInterface {
    private var adLoader: AdLoader? = null

    override var onImpression: (() -> Unit)?
        get() = super.onImpression
        set(value) {
            super.onImpression = value
        }
    override var onClick: (() -> Unit)?
        get() = super.onClick
        set(value) {
            super.onClick = value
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
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(PlaywireSDK.isMuted)
            .build()
        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions).build()

        // Only an AdManagerAdRequest can be loaded; a null request or any other type stops here
        // before a loader is built, and a null request is reported with the message ending in "got
        // null".
        val adManagerRequest = request as? AdManagerAdRequest
        if (adManagerRequest == null) {
            onFailed?.invoke("PWNativeViewLoader expected AdManagerAdRequest but got ${request?.let { it::class.qualifiedName } ?: "null"}")
            return
        }

        // Fall back to a no-op listener when none of the expected type is supplied
        val nativeAdListener = (listener as? AdListener) ?: object : AdListener() {}

        adLoader = AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd ->
                nativeAd.setOnPaidEventListener { adValue ->
                    nativeAd.responseInfo?.loadedAdapterResponseInfo?.let { adapterResponse ->
                        onPaid?.invoke(
                            PWAdRevenue(
                                network = adapterResponse.adSourceName,
                                value = adValue.revenue,
                                currency = adValue.currencyCode,
                            )
                        )
                    }
                }

                // The source name passed to loadCallback is null whenever the response info or the
                // loaded adapter info is missing.
                loadCallback.invoke(nativeAd, nativeAd.responseInfo?.loadedAdapterResponseInfo?.adSourceName)
            }
            .withAdListener(nativeAdListener)
            .withNativeAdOptions(adOptions)
            .build()

        adLoader?.loadAd(adManagerRequest)
    }

    override fun destroy() {
        // Only the reference is cleared; nothing is called on the loader or on ads it already
        // delivered.
        adLoader = null
    }
}
