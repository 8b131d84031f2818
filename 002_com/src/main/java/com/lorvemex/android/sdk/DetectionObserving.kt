package com.lorvemex.android.sdk

import android.webkit.WebView

/**
 * Same type as the callback held by both slot-matching modes.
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
        class ProviderData(val provider: String, val adType: String?)

        class Provider(val provider: String) { companion object }

        class WebViewReport(
            val blockingType: Int,
            val blockingId: String,
            val isBlocked: Boolean,
            val impressionData: Provider,
            val blockingLimit: Int
        ) {
            companion object {
                /** The form the script's report is decoded in; blockingLimit is the instance id it names. */
                operator fun invoke(blocking_type: Int, blocking_id: String, is_blocked: Boolean, impression_data: Provider, debugIdInApp: UInt) =
                    WebViewReport(blocking_type, blocking_id, is_blocked, impression_data, debugIdInApp.toInt())
            }
        }

        class ImpressionReport(
            val blockingType: Int,
            val blockingId: String,
            val isBlocked: Boolean,
            val providerData: ProviderData,
        ) {
            val impressionData get() = providerData
            /**
             * Copies a WebView report into an impression report, attaching the given adType to its
             * provider; blockingLimit is not carried over.
             */
            object ReportFactory {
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
             * Membership is exact string equality, so case and spelling must match these entries.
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

    // The names the decoder and the detection path use for the report from a WebView and for the
    // report handed on.
    internal class Internal {
        typealias ReportFromWebView = AdTypes.WebViewReport
        typealias ImpressionData = AdTypes.Provider
    }

    internal class Payload {
        typealias ReportInfo = AdTypes.ImpressionReport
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
             * One shared instance with no placement and no report; empty() always returns this
             * same object.
             */
            val EMPTY = Event(null, null)
            fun empty() = EMPTY
        }
    }
}
