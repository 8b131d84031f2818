/*
 * Loads a single Ad Manager request that can come back either as a native ad or as a banner. One
 * AdLoader is built from the ad unit's sizes. Whichever format arrives is wrapped in a Response
 * with its view and size and passed to the callback. Before that, a paid-event listener is
 * attached that reports revenue tagged with the adapter's source name. One GAMAdListener forwards
 * lifecycle events to the network listener, and each format handler stores its response info there
 * for load reporting.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.content.Context
import android.view.LayoutInflater
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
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
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.revenue
import com.melrelix.playwiresdk.networks.gam.toPWAdError

internal class PWCombinedNativeBannerLoader : PWCombinedNativeBannerLoaderInterface {
    override fun load(
        context: Context,
        adUnit: PWAdUnit,
        listener: PWAdNetwork.AdListener,
        request: AdManagerAdRequest,
        onRevenuePaid: (PWAdRevenue) -> Unit,
        callback: (PWCombinedNativeBannerLoaderInterface.Response) -> Unit
    ) {
        // A null size list becomes an empty array. For example, [320x50, 300x250] registers both
        // banner sizes, and the first one, 320x50, also selects the native layout and is the size
        // reported for native ads.
        val sizes = (adUnit.gadSizes ?: listOf())
            .map { AdSize(it.width, it.height) }
            .toTypedArray()
        // The same instance serves both format handlers and withAdListener, so the response info
        // it holds comes from whichever format handler ran last.
        val adLoaderListener = GAMAdListener(listener)
        AdLoader.Builder(context, adUnit.gadUnitId)
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setVideoOptions(
                        VideoOptions.Builder()
                            .setStartMuted(PlaywireSDK.isMuted)
                            .build()
                    )
                    .build()
            )
            .forNativeAd {
                // This is stored before the callback so the shared listener can report this ad's
                // source name.
                adLoaderListener.updateResponseInfo(it.responseInfo)

                // The layout depends only on the first requested size, not on the native ad's
                // content.
                val adView = createAdView(context, sizes)
                it.setOnPaidEventListener(buildNativePaidListener(it, onRevenuePaid))
                PWNativeBannerViewHelper.configureView(adView, it)

                callback(
                    PWCombinedNativeBannerLoaderInterface.Response(
                        adView = adView,
                        responseInfo = it.responseInfo,
                        adSize = sizes.firstOrNull(),
                        nativeAd = it
                    )
                )
            }
            .forAdManagerAdView(
                { adView ->
                    adLoaderListener.updateResponseInfo(adView.responseInfo)
                    // Revenue for the banner is read from the view's own response info, not from
                    // the shared listener.
                    adView.onPaidEventListener = buildBannerPaidListener(adView, onRevenuePaid)
                    callback(
                        PWCombinedNativeBannerLoaderInterface.Response(
                            adView = adView,
                            responseInfo = adView.responseInfo,
                            adSize = adView.adSize,
                            nativeAd = null
                        )
                    )
                },
                *sizes
            )
            .withAdListener(adLoaderListener)
            .build()
            .loadAd(request)
    }

    private fun buildNativePaidListener(
        nativeAd: NativeAd,
        onRevenuePaid: (PWAdRevenue) -> Unit
    ) = OnPaidEventListener { adValue ->
        val network = nativeAd.responseInfo?.loadedAdapterResponseInfo?.adSourceName
        onRevenuePaid(buildRevenue(network, adValue))
    }

    private fun buildBannerPaidListener(
        adView: AdManagerAdView,
        onRevenuePaid: (PWAdRevenue) -> Unit
    ) = OnPaidEventListener { adValue ->
        val network = adView.responseInfo?.loadedAdapterResponseInfo?.adSourceName
        onRevenuePaid(buildRevenue(network, adValue))
    }

    /**
     * The network is null when the response info or its loaded adapter is missing.
     */
    private fun buildRevenue(network: String?, adValue: AdValue): PWAdRevenue =
        PWAdRevenue(network, adValue.revenue, adValue.currencyCode)

    /**
     * The ?: applies to the whole chain. A null or empty array, or a null mode from forAdSize,
     * returns a bare NativeAdView with no inflated layout.
     */
    private fun createAdView(context: Context, availableAdSize: Array<AdSize>?): NativeAdView {
        val mode = availableAdSize?.firstOrNull()?.let { adSize ->
            PWNativeBannerMode.forAdSize(PWAdSize(adSize.width, adSize.height))
        } ?: return NativeAdView(context)

        // The when has no else branch, so each PWNativeBannerMode value must map to a layout here.
        val adLayoutRes = when (mode) {
            PWNativeBannerMode.Small -> R.layout.pw_ad_view_native_banner320x50
            PWNativeBannerMode.Medium -> R.layout.pw_ad_view_native_banner300x250
        }
        // The view is inflated without a parent. The layout's root must be a NativeAdView, or the
        // cast throws.
        val adView = LayoutInflater.from(context).inflate(adLayoutRes, null) as NativeAdView

        return adView
    }

    class GAMAdListener(
        private val listener: PWAdNetwork.AdListener
    ) : AdListener() {
        /**
         * This stays null until a format handler runs, and then the reported source is null.
         */
        private var responseInfo: ResponseInfo? = null

        fun updateResponseInfo(responseInfo: ResponseInfo?) {
            this.responseInfo = responseInfo
        }

        override fun onAdLoaded() {
            // The listener itself is passed as adObject. Revenue is null here because it arrives
            // separately through the paid-event listeners.
            listener.onAdLoaded(
                ad = PWAd(
                    adNetworkType = PWAdNetworkType.GAM,
                    adObject = this,
                    revenue = null,
                    source = responseInfo?.loadedAdapterResponseInfo?.adSourceName
                )
            )
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            listener.onAdLoadFailed(error.toPWAdError())
        }

        /**
         * Opened and closed events are reported to the network listener as expanded and collapsed.
         */
        override fun onAdOpened() {
            listener.onAdExpanded()
        }

        override fun onAdClosed() {
            listener.onAdCollapsed()
        }

        override fun onAdImpression() {
            listener.onAdImpression()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }
    }
}
