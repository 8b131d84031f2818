/*
 * Defines the contract for loading a combined native-or-banner ad: the caller supplies the
 * request, a lifecycle listener, a revenue callback and a result callback. The result is a single
 * Response, whatever format was served.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdRevenue

internal interface PWCombinedNativeBannerLoaderInterface {
    fun load(
        context: Context,
        adUnit: PWAdUnit,
        listener: PWAdNetwork.AdListener,
        request: AdManagerAdRequest,
        onRevenuePaid: (PWAdRevenue) -> Unit,
        callback: (Response) -> Unit
    )

    /**
     * nativeAd is non-null only for a native result. adView is then a NativeAdView, and otherwise
     * it is the banner view.
     */
    data class Response(
        val adView: ViewGroup,
        val responseInfo: ResponseInfo?,
        val adSize: AdSize?,
        val nativeAd: NativeAd?
    )
}
