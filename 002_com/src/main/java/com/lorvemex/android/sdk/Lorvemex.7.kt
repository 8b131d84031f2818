package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import java.util.LinkedHashMap
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.Pair
import kotlin.Unit
import kotlin.concurrent.withLock
import kotlin.jvm.JvmStatic
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Entry point of the SDK. Instances are delivered through [Companion.initialize].
 */
@LorvemexAPI
class Lorvemex private constructor (
    val settings: Settings,
    config: SdkConfig.Bundle,
    val bridgeNames: BridgeNames
) {
    /**
     * Guards reads and writes of [config].
     */
    private val stateLock = ReentrantLock()

    var config: SdkConfig.Bundle = config
        private set

    var scanningScript: ScanningScript? = null
        private set

    var observer: Observer? = null
        private set

    /**
     * Keeps track of slot matching
     */
    val slotMatching: SlotMatching.Registry = SlotMatching.Registry()

    val trackedViews = LinkedHashMap<Any, Any>()

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Outcome of looking up the slot identifier of a [WebView].
     */
    private sealed class Target {
        /**
         * Indicates there is no matching slot
         * identifier for the [WebView] reference.
         */
        object NoPlacement : Target()

        /**
         * Indicates there is matching slot identifier
         * for the [WebView] reference.
         *
         * @param placementId Matching slot identifier.
         */
        class Named(val placementId: String) : Target()

        /**
         * Indicates that no ad element is known for
         * the [WebView] yet, so it is scanned again.
         */
        object AnyPlacement : Target()
    }

    // region Slot Matching

    /**
     * Looks up the slot identifier of [view]. When it is not
     * known yet, [onTargetIdentified] is kept for a later match.
     *
     * @param view [WebView] reference.
     * @param onTargetIdentified Call-back to receive
     *  slot identifier.
     */
    private fun resolvePlacement(
        view: WebView,
        onTargetIdentified: DetectionEventHandler
    ) {
        // The registry lock is taken before the adElements and placements locks, and those two are
        // never held together. Any other path that nests these locks needs the same order.
        val target = slotMatching.lock.withLock {
            val adElement = slotMatching.adElements.lock.withLock {
                val element = slotMatching.adElements.value[WeakViewKey(view)]
                    ?.view
                    ?.get()
                // Keys are WeakViewKey, so entries whose view was collected are pruned here while
                // the map's own lock is held.
                slotMatching.adElements.removeStaleEntries()
                element
            } as View?

            if (adElement == null) {
                // Called while slotMatching.lock is still held, which scheduleSlotCheck requires.
                scheduleSlotCheck(view, onTargetIdentified)

                Target.AnyPlacement
            } else {
                val placementId = slotMatching.placements.lock.withLock {
                    val placement = slotMatching.placements.value[WeakViewKey(adElement)]
                    slotMatching.placements.removeStaleEntries()
                    placement
                } as String?
                if (placementId == null) {
                    scheduleSlotCheck(view, onTargetIdentified)

                    Target.NoPlacement
                } else {
                    Target.Named(placementId)
                }
            }
        }

        // The callback runs only after every lock is released, so handleEvent never runs under the
        // registry lock.
        when (target) {
            is Target.Named -> onTargetIdentified.handleEvent(target.placementId)
            // The handler is already queued in pendingCallbacks, so nothing more is done now.
            Target.NoPlacement -> {} // NOOP
            // The ad element is unknown, so the view is scanned again on the main thread. The
            // queued handler waits for that match.
            Target.AnyPlacement -> MainThread.handler.post {
                scanWebView(view)
            }
        }
    }

    /**
     * Register a call-back that will be invoked later.
     * Expected to be called while the slot matching lock is held.
     *
     * @param view Scanned view that should have slot identifier.
     * @param onTargetIdentified Completed that can receive
     *  slotId.
     */
    private fun scheduleSlotCheck(
        view: WebView,
        onTargetIdentified: DetectionEventHandler
    ) {
        val registry = slotMatching
        val lock = registry.lock
        // getOrPut on this map is not synchronized itself and relies on the caller holding
        // registry.lock.
        registry.pendingCallbacks.getOrPut(view) { mutableListOf() }
            .add(onTargetIdentified)

        // A handler not served within 3000 ms is dropped, so its detection event is never
        // delivered. The removal runs on the main looper under the same lock.
        mainHandler.postDelayed({
            lock.withLock {
                registry.pendingCallbacks[view]
                    ?.remove(onTargetIdentified)
            }
        }, 3000L)
    }
    // endregion

    // region Detection Reporting
    /**
     * Processes and report detected detections
     */
    fun reportDetection(webView: WebView, payload: String) {
        // The config is read once under stateLock. Everything below uses this snapshot, even if
        // config is replaced meanwhile.
        val config = stateLock.withLock { this.config.active().resolved() }

        val pair: Pair<Callback?, Boolean> = when (val mode = config.detectionObservingMode()) {
            is DetectionObserving.Mode.Disabled -> null to false
            is DetectionObserving.Mode.WithoutSlotMatching -> mode.callback() to false
            is DetectionObserving.Mode.WithSlotMatching -> mode.callback() to true
        }

        val (callback, shouldMatchSlot) = pair

        // A Disabled mode yields no callback, so nothing is reported or decoded.
        if (callback == null) {
            return
        }

        val onDetectionComplete: Function1<Result<DetectionObserving.Event, Error>, Unit> = {
            webView.onDetectionEvent(callback, it)
        }

        val result: Result<DetectionObserving.Event, Error>? = try {
            // The report is sent before decoding, so it still goes out when the payload later
            // fails to decode.
            if (config.isReportingEnabled()) {
                val report = DetectionPayload.of(payload)
                val reportSettings = config.reportSettings()
                val request = Werror.fromReport(
                    report,
                    reportSettings,
                    sessionId
                )
                sendWerror(request, config)
            }

            val codec = PayloadCodec.Companion

            val decodedResult: Result<DetectionObserving.AdTypes.WebViewReport, Error> =
                when (val encodedRawData = PayloadCodec.decodeBase64(payload)) {
                    is Result.Success -> when (val parsed = codec.decode(
                        encodedRawData.value,
                        ReportFromWebViewDecoder(DetectionObserving.AdTypes.WebViewReport.serializer),
                        SafeCastAdapter(codec)
                    )) {
                        is Result.Success -> if (parsed.value.requestId() == sessionId) {
                            Result.Success(parsed.value)
                        } else {
                            Result.Failure(Error.DetectionReportSubmissionFailedWrongId.create(payload))
                        }
                        is Result.Failure -> Result.Failure(
                            Error.DetectionReportSubmissionFailedWithError.create(payload, parsed.error)
                        )
                    }
                    is Result.Failure -> Result.Failure(
                        Error.DetectionReportSubmissionFailedWithError.create(payload, encodedRawData.error)
                    )
                }

            val eventMapper = DetectionEventMapper(config)
            val hasNext: Boolean
            var previousError: Error? = null
            var impressionReport: DetectionObserving.AdTypes.ImpressionReport?
            when (decodedResult) {
                is Result.Success -> {
                    val adType: String? = when (val detected = detectAdType(webView)) {
                        is Result.Success -> detected.value
                        is Result.Failure -> {
                            // An ad-type lookup failure does not stop the event. It is recorded
                            // for reporting, and the report is built with a null adType.
                            previousError = detected.error
                            null
                        }
                    }
                    impressionReport = DetectionObserving.AdTypes.ImpressionReport.create(
                        decodedResult.value,
                        adType
                    )
                    // The event is delivered now when the ad type is observed or slot matching is
                    // off. Otherwise resolvePlacement delivers it later, or never if no slot is
                    // found.
                    if (isObservedDetection(adType) || !shouldMatchSlot) {
                        hasNext = true
                    } else {
                        resolvePlacement(
                            webView,
                            DetectionEventHandler(this, onDetectionComplete, eventMapper, impressionReport)
                        )
                        hasNext = false
                        // Cleared so that this path produces no direct result. Delivery belongs to
                        // the DetectionEventHandler.
                        impressionReport = null
                    }
                }
                is Result.Failure -> {
                    hasNext = true
                    impressionReport = null
                    previousError = decodedResult.error
                }
            }

            // The error is reported, but the event below is still delivered.
            previousError?.let { error ->
                Werror.fromError(error, config, sessionId)
                    ?.let { sendWerror(it, config) }
            }

            if (hasNext) {
                // On a decode failure the mapper receives a null report.
                val detection = eventMapper(impressionReport, null)
                Result.Success(detection)
            } else {
                null
            }
        } catch (error: Throwable) {
            // Any throwable becomes a Failure that still reaches the callback. A failing Log call
            // is swallowed for the same reason.
            val sdkError = Error.Unexpected.wrap(error)
            try {
                Log.e("LorvemexSDK", "Unexpected error $sdkError")
            } catch (ignored: Throwable) {
            }
            Result.Failure(sdkError)
        }

        if (result != null) {
            onDetectionComplete(result)
        }
    }
    // endregion

    @LorvemexAPI
    companion object {
        /**
         * Random identifier of this process; detection reports carrying
         * another identifier are rejected.
         */
        private val sessionId: UInt = Random().nextLong().toUInt()

        /**
         * Drawn once when the companion loads and fixed for the life of the process.
         */
        private val samplingRoll: Double = Random().nextDouble()

        private val secondarySamplingRoll: Double = Random().nextDouble()

        val instanceLock = ReentrantLock()

        /**
         * A single thread runs submitted tasks one at a time, in submission order.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Initializes Lorvemex SDK with the provided settings.
         *
         * @param settings Lorvemex SDK settings ([Settings]).
         * @param completion Completion handler that returns result with created [Lorvemex] on success or [Error] on failure.
         */
        @JvmStatic
        @LorvemexAPI
        fun initialize(
            settings: Settings,
            completion: Completion<Result<Lorvemex, Error>>?
        ) {
            val handler = ResultCallback(completion)
            try {
                // A synchronous throw from initialize2 is turned into a Failure passed to the
                // completion.
                initialize2(settings, handler)
            } catch (error: Throwable) {
                val sdkError = Error.Unexpected.wrap(error)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $sdkError")
                } catch (ignored: Throwable) {
                }
                handler(Result.Failure(sdkError), null)
            }
        }

        /**
         * Matches slot identifier [withPlacementId] with the ad element.
         *
         * @param valueToMark Value to mark.
         * @param withPlacementId Ad slot identifier.
         *
         * @return [Result] with [Unit] on success or [Error] on failure.
         */
        @kotlin.Deprecated("Please use instance method")
        @JvmStatic
        @LorvemexAPI
        fun mark(
            valueToMark: SlotMatching.Marked,
            withPlacementId: String
        ): Result<Unit, Error> {
            // The config is null only when matchSlot threw. That error is then logged but not
            // reported.
            val pair: Pair<Result<Unit, Error>, SdkConfig?> = try {
                matchSlot(valueToMark, withPlacementId)
            } catch (error: Throwable) {
                val sdkError = Error.Unexpected.wrap(error)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $sdkError")
                } catch (ignored: Throwable) {
                }
                Pair(Result.Failure(sdkError), null)
            }

            val result = pair.first
            // Reporting is wrapped so that its failure cannot change the returned result.
            try {
                when (result) {
                    is Result.Success -> {}
                    is Result.Failure -> {
                        val config = pair.second
                        if (config != null) {
                            val error = result.error
                            val description = error.localizedMessage
                                ?: "No description"

                            Log.e("LorvemexSDK", "Error: <${description}>")

                            Werror.fromError(error, config, sessionId)
                                ?.let { sendWerror(it, config) }
                        }
                    }
                }
            } catch (ignored: Throwable) {
            }

            return result
        }

        /**
         * Reports the provided [nativeAd].
         *
         * @param nativeAd Instance of [NativeAd].
         * @param completion Completion handler that returns result with [Boolean] on success or [Error] on failure.
         */
        @kotlin.Deprecated("Please use instance method")
        @JvmStatic
        @LorvemexAPI
        fun submitNativeAd(
            nativeAd: NativeAd,
            completion: Completion<Result<Boolean, Error>>
        ) {
            val handler = ResultCallback(completion)

            try {
                processNativeAd(nativeAd, handler)
            } catch (error: Throwable) {
                val sdkError = Error.Unexpected.wrap(error)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $sdkError")
                } catch (ignored: Throwable) {
                }
                handler(Result.Failure(sdkError), null)
            }
        }

        /**
         * Splits a result whose value and error both carry a config
         * into the plain result and that config.
         */
        private fun unwrapPairResult(
            function: Function2<Result<Any?, Any?>, SdkConfig?, Unit>,
            result: Result<Pair<Any?, SdkConfig?>, Pair<Any?, SdkConfig?>>
        ) {
            // The config travels in either branch of the result and is split off so the function
            // receives it on success and on failure alike.
            val pair: Pair<Result<Any?, Any?>, SdkConfig?> = when (result) {
                is Result.Success -> Pair(Result.Success(result.value.first), result.value.second)
                is Result.Failure -> Pair(Result.Failure(result.error.first), result.error.second)
            }
            function(pair.component1(), pair.component2())
        }
    }
}
