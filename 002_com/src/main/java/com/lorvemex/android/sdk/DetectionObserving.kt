/*
 * These types describe ad-blocking detection results and how they are delivered. Mode picks
 * between two callback-carrying variants or Disabled, where each callback gets the WebView paired
 * with an Event. The AdTypes classes form a two-step chain: Internal builds a WebViewReport from
 * decoded values, and ImpressionReport.ReportFactory.create turns it plus an ad type into an
 * ImpressionReport. Report, ImpressionData and Event are the annotated shapes that callbacks
 * receive, and Event.EMPTY stands for "no placement, no report".
 */
package com.lorvemex.android.sdk

import android.webkit.WebView

/**
 * The callback receives the WebView the event came from as the pair's first value and the Event as
 * its second.
 */
@LorvemexAPI
typealias DetectionObservingCallback = Callback<Pair<WebView, DetectionObserving.Event>>

@LorvemexAPI
class DetectionObserving {
    @LorvemexAPI
    sealed class Mode {
        @LorvemexAPI
        class WithSlotMatching @LorvemexAPI constructor(@LorvemexAPI val callback: Callback<Pair<WebView, Event>>) : Mode()

        @LorvemexAPI
        class WithoutSlotMatching @LorvemexAPI constructor(@LorvemexAPI val callback: Callback<Pair<WebView, Event>>) : Mode()

        @LorvemexAPI
        object Disabled : Mode()

        companion object
    }

    class AdTypes {
        /**
         * adType is nullable, so a provider can be reported without knowing which ad format it
         * served.
         */
        class ProviderData(val provider: String, val adType: String?)

        class Provider(val provider: String) { companion object }

        /**
         * blockingLimit exists only on this report; the ImpressionReport built from it has no such
         * field.
         */
        class WebViewReport(
            val blockingType: Int,
            val blockingId: String,
            val isBlocked: Boolean,
            val impressionData: Provider,
            val blockingLimit: Int
        ) {
            companion object
        }

        class ImpressionReport(
            val blockingType: Int,
            val blockingId: String,
            val isBlocked: Boolean,
            val providerData: ProviderData,
        ) {
            /**
             * Exposes providerData under the impressionData name, so the same field name holds the
             * impression details here as on Report.
             */
            val impressionData get() = providerData
            object ReportFactory {
                /**
                 * Copies the three blocking fields and pairs the provider name with the given ad
                 * type; for example, WebViewReport(2, "x", true, Provider("p"), 5) with
                 * "rewarded_ad" becomes ImpressionReport(2, "x", true, ProviderData("p",
                 * "rewarded_ad")), and the 5 is dropped.
                 */
                @JvmStatic
                fun create(webViewReport: WebViewReport, adType: String?) =
                    ImpressionReport(
                        blockingType = webViewReport.blockingType,
                        blockingId = webViewReport.blockingId,
                        isBlocked = webViewReport.isBlocked,
                        providerData = ProviderData(provider = webViewReport.impressionData.provider, adType = adType)
                    )
            }
        }

        companion object {
            /**
             * Set membership uses exact, case-sensitive string equality, so "Interstitial" is not
             * in this set.
             */
            val adTypes: Set<String> = setOf(
                "interstitial",
                "interstitial_mb",
                "rewarded_ad",
                "rewarded_interstitial",
                "reward_mb"
            )
        }
    }

    // How ReportFromWebViewDecoder builds the report it decoded from a WebView (a WebViewReport
    // whose blockingLimit is the instance id the script names) and its impression data.
    internal object Internal {
        /**
         * toInt() reinterprets the unsigned bits, so a debugIdInApp above Int.MAX_VALUE, such as
         * 4294967295u, becomes a negative blockingLimit of -1.
         */
        fun ReportFromWebView(blocking_type: Int, blocking_id: String, is_blocked: Boolean, impression_data: AdTypes.Provider, debugIdInApp: UInt) =
            AdTypes.WebViewReport(blocking_type, blocking_id, is_blocked, impression_data, debugIdInApp.toInt())

        fun ImpressionData(provider: String) = AdTypes.Provider(provider)
    }

    @LorvemexAPI
    class ImpressionData(
        @LorvemexAPI val provider: String,
        @LorvemexAPI val adType: String?
    ) {
        companion object
    }

    @LorvemexAPI
    class Report(
        @LorvemexAPI val blockingType: Int,
        @LorvemexAPI val blockingId: String,
        @LorvemexAPI val isBlocked: Boolean,
        @LorvemexAPI val impressionData: ImpressionData,
    ) {
        companion object
    }

    @LorvemexAPI
    class Event(
        @LorvemexAPI val placementId: String?,
        @LorvemexAPI val detectionReport: Report?,
    ) {
        companion object {
            /**
             * EMPTY is one shared instance, and empty() returns that same object on every call.
             */
            val EMPTY = Event(null, null)
            fun empty() = EMPTY
        }
    }
}
