/*
 * Sets the contract for loading an ad that may be native or a banner. Failures arrive through the
 * AdListener, revenue through onRevenuePaid and success through callback. In
 * PWCombinedNativeBannerLoader, Response.nativeAd is non-null only for native results, and adView
 * is the view to display.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.PWAdRevenue

interface PWCombinedNativeBannerLoaderInterface {
    fun load(
        context: Context,
        adUnit: PWAdUnit,
        listener: AdListener,
        request: AdManagerAdRequest,
        onRevenuePaid: (adRevenue: PWAdRevenue) -> Unit,
        callback: (response: Response) -> Unit
    )

    data class Response(
        val adView: ViewGroup,
        val responseInfo: ResponseInfo?,
        val adSize: AdSize?,
        val nativeAd: NativeAd?,
    )
}
