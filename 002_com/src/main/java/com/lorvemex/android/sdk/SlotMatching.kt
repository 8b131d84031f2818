package com.lorvemex.android.sdk

import android.view.View
import android.webkit.WebView
import java.util.concurrent.locks.ReentrantLock

/**
 * Slot matching links an ad slot (a view the app marks with its placement id) to the WebView that
 * shows the ad under it, so detections and ad reports can name the placement.
 */
@LorvemexAPI
class SlotMatching {
    /** What the app marks. */
    @LorvemexAPI
    sealed class Marked {
        @LorvemexAPI
        class SlotView @LorvemexAPI constructor(@LorvemexAPI val slotView: View) : Marked()
    }

    class Configuration {
        enum class SlotMode(val rawValue: UInt) {
            Disabled(0u),
            MatchingWithHeuristics(1u),
        }
    }

    /**
     * The links, each map under its own lock; callers take `lock` first, then a map's lock.
     */
    internal class SlotRegistry {
        val lock = ReentrantLock()
        /** slot view -> placement id */
        val viewToPlacement = WeakKeyMap<View, String>()
        /** placement id -> slot view */
        val placementToView = ExpiringCache<String, View>()
        /** slot view -> the WebView found under it */
        val viewToWebView = WeakKeyViewMap<View, WebView>()
        /** WebView -> the slot view above it */
        val webViewToView = WeakKeyViewMap<WebView, View>()
        /** WebViews already looked at by the slot check */
        val registeredWebViews = WeakKeyViewMap<WebView, WebView>()
        /** listeners waiting for the placement id of a WebView */
        val listenersByWebView = HashMap<WebView, MutableList<(String) -> Unit>>()

        /** What a look-up starts from. */
        sealed class ErrorTarget {
            class SlotViewTarget(val slotView: View, val placementId: String) : ErrorTarget()
            class WebViewTarget(val webView: View) : ErrorTarget()
            class PlacementWebViewTarget(val placementId: String) : ErrorTarget()
        }
    }
}
