/*
 * Requests one ad that the server may fill either as a native ad or as an Ad Manager banner, and
 * passes the resulting view to the caller through a Response. load turns the ad unit's sizes into
 * AdSize values and registers handlers for both formats on a single AdLoader, so the format that
 * is served picks the handler. Native results get a view inflated from a layout chosen by the
 * first requested size, which PWNativeBannerViewHelper then fills. Both paths attach a paid-event
 * listener that turns each AdValue into a PWAdRevenue tagged with the ad source name.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.content.Context
import android.view.LayoutInflater
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.melrelix.playwiresdk.PWAdSize
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.R
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.getRevenue

class PWCombinedNativeBannerLoader : PWCombinedNativeBannerLoaderInterface {
    override fun load(
        context: Context,
        adUnit: PWAdUnit,
        listener: AdListener,
        request: AdManagerAdRequest,
        onRevenuePaid: (PWAdRevenue) -> Unit,
        callback: (response: Response) -> Unit
    ) {
        // Each requested size becomes an AdSize. A null size list gives an empty array, so the
        // banner handler is registered with no sizes and native ads fall back to a bare
        // NativeAdView.
        val adSizes: Array<AdSize> = adUnit.gadSizes.orEmpty().map {
            AdSize(it.width, it.height)
        }.toTypedArray()

        // Native video starts muted or unmuted according to the SDK-wide mute setting, read once
        // per load call.
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(PlaywireSDK.isMuted())
            .build()

        val nativeOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()

        // Loads either a native ad or an Ad Manager banner, whichever the server returns.
        val adLoader = AdLoader.Builder(context, adUnit.gadUnitId)
            .withNativeAdOptions(nativeOptions)
            .forNativeAd { nativeAd ->
                val adView = createAdView(context, adSizes)
                nativeAd.onPaidEventListener = buildNativePaidListener(nativeAd, onRevenuePaid)
                PWNativeBannerViewHelper.configureView(adView, nativeAd)
                // For native ads the reported size is the first requested size, not a measured
                // one, and it is null when no sizes were given.
                callback(Response(adView, nativeAd.responseInfo, adSizes.firstOrNull(), nativeAd))
            }
            .forAdManagerAdView(
                { adView ->
                    adView.onPaidEventListener = buildBannerPaidListener(adView, onRevenuePaid)
                    // Banner results carry no NativeAd, and their size is the one the banner was
                    // actually served at.
                    callback(Response(adView, adView.responseInfo, adView.adSize, null))
                },
                *adSizes
            )
            .withAdListener(listener)
            .build()
        // The shared AdListener receives load failures and lifecycle events for whichever format
        // is served.
        adLoader.loadAd(request)
    }

    private fun buildNativePaidListener(
        nativeAd: NativeAd,
        onRevenuePaid: (PWAdRevenue) -> Unit
    ) = OnPaidEventListener {
        // The network name is null when the response info or its loaded adapter entry is missing.
        val networkName = nativeAd.responseInfo?.loadedAdapterResponseInfo?.adSourceName
        onRevenuePaid(buildRevenue(networkName, it))
    }

    private fun buildBannerPaidListener(
        adView: AdManagerAdView,
        onRevenuePaid: (PWAdRevenue) -> Unit
    ) = OnPaidEventListener {
        val networkName = adView.responseInfo?.loadedAdapterResponseInfo?.adSourceName
        onRevenuePaid(buildRevenue(networkName, it))
    }

    private fun buildRevenue(network: String?, adValue: AdValue) = PWAdRevenue(
        network,
        adValue.getRevenue(),
        adValue.currencyCode
    )

    /**
     * The layout depends only on the first size. With sizes [300x250, 320x50] the medium layout is
     * used. Any other first size, an empty array or null gives an empty NativeAdView, whose asset
     * lookups in the helper then all find nothing.
     */
    private fun createAdView(context: Context, availableAdSize: Array<AdSize>?): NativeAdView {
        return availableAdSize?.firstOrNull()?.let { adSize ->
            val mode = PWNativeBannerMode.forAdSize(PWAdSize(adSize.width, adSize.height))
                ?: return NativeAdView(context)
            val adView = when (mode) {
                PWNativeBannerMode.Small -> R.layout.pw_ad_view_native_banner320x50
                PWNativeBannerMode.Medium -> R.layout.pw_ad_view_native_banner300x250
            }.run { LayoutInflater.from(context).inflate(this, null) }
            adView as NativeAdView
        } ?: NativeAdView(context)
    }
}
