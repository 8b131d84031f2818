package com.lorvemex.android.sdk

import android.webkit.WebView

/**
 * A representation of one of the supported sources for an ad.
 */
sealed class AdSource {

    /**
     * WebView with the ad's creative.
     *
     * @property webView The WebView containing the ad creative.
     */
    class WebViewSource(val webView: WebView) : AdSource()

    /**
     * Native ad.
     * @property nativeAd The native ad.
     */
    class NativeAdSource(val nativeAd: NativeAd) : AdSource()

    /**
     * Ad identified by its placement id.
     */
    class PlacementSource(val placementId: String) : AdSource()

    /**
     * Ad source marked through slot matching.
     */
    class MarkedSource(val marked: SlotMatching.Marked) : AdSource()
}
