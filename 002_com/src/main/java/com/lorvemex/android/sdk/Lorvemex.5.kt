package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@LorvemexAPI
public class Lorvemex {

    companion object {
        // Per-process identifier; payloads coming back from web views must carry the same value.
        val instanceId: UInt = (Random().nextLong() and 0xffffffffL).toUInt()
        /**
         * Drawn once per process, in the range [0, 1).
         */
        val samplingValue: Double = Random().nextDouble()
        /**
         * A single thread, so submitted tasks run one at a time in submission order.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    val stateLock: ReentrantLock = ReentrantLock()
    private val webViewClient: LorvemexNativeScanningWebViewClient
    private val settings: Settings
    var config: ProtectionConfig.ConfigBundle
    private var scanningScript: ScanningScript? = null
    private var observer: ScanningObserver? = null
    private val slotMatcher = SlotMatching.Matcher()
    private val pendingCallbacks = LinkedHashMap<WebView, (Result<Any?, Error>) -> Unit>()
    private val pendingViews = LinkedHashSet<WebView>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var scheduledTask: ScheduledFuture<*>? = null
    private var installation: RuntimeInstallation? = null
    private val configurator: ScanningConfigurator

    internal sealed class Target {
        object NoPlacement : Target()
        class Named(val placementId: String) : Target()
        object AnyPlacement : Target()
    }

    fun submitWerror(webView: WebView, payload: String): Error? {
        // The config is read once under the lock, so the later send uses the same snapshot even if
        // the config changes meanwhile.
        val prevConfig = stateLock.withLock { config.config }

        // Each failing stage is wrapped with the raw payload, and later stages only pass that
        // failure along.
        val bytes: Result<ByteArray, Error> = when (val decoded = PayloadCodec.decodeBase64(payload)) {
            is Result.Success -> Result.Success(decoded.value)
            is Result.Failure -> Result.Failure(Error.WerrorSubmissionFailed.create(payload, decoded.error))
        }
        val parsed: Result<InWebViewWerror, Error> = when (bytes) {
            is Result.Success -> PayloadCodec.decode(bytes.value, InWebViewWerror.Companion::parse)
            is Result.Failure -> Result.Failure(bytes.error)
        }
        val checked: Result<InWebViewWerror, Error> = when (parsed) {
            is Result.Success -> Result.Success(parsed.value)
            is Result.Failure -> Result.Failure(Error.WerrorSubmissionFailed.create(payload, parsed.error))
        }
        val werror: Result<Werror, Error> = when (checked) {
            is Result.Success -> {
                val inWebViewWerror = checked.value
                val converted = Werror(
                    inWebViewWerror.name,
                    inWebViewWerror.message,
                    inWebViewWerror.origin,
                    inWebViewWerror.location,
                    inWebViewWerror.stack,
                    inWebViewWerror.instanceId,
                    inWebViewWerror.sequenceNumber
                )
                // Payloads whose instanceId differs from this process's value are rejected, even
                // when they decode cleanly.
                if (inWebViewWerror.instanceId == instanceId) {
                    Result.Success(converted)
                } else {
                    Result.Failure(Error.WerrorSubmissionFailedWrongId.create(payload))
                }
            }
            is Result.Failure -> Result.Failure(checked.error)
        }
        return when (werror) {
            is Result.Success -> {
                sendWerror(werror.value, prevConfig)
                null
            }
            is Result.Failure -> werror.error
        }
    }

    fun onOneOffScanResult(webView: WebView, payload: String) {
        // Any callback still pending for this web view is failed and removed here, under the lock,
        // before the result payload is read.
        cancelOneOffScan(webView, false, null)

        val prevConfig = stateLock.withLock { config.config }

        val (removed, callback) = stateLock.withLock {
            val callback = pendingCallbacks.remove(webView)
            // Only a view that still had a pending callback is kept for delayed unregistering.
            val removed = callback != null
            if (removed) {
                pendingViews.add(webView)
            }
            removed to callback
        }
        if (removed) {
            // The view stays in pendingViews and is unregistered on the main thread one second
            // (1000 ms) later, not right away.
            mainHandler.postDelayed({ unregisterWebView(webView) }, 1000)
        }
        if (callback != null) {
            val result: Result<Any?, Error> = when (val decoded = PayloadCodec.decodeBase64(payload)) {
                is Result.Success -> when (val parsed = PayloadCodec.decode(decoded.value, OneOffScanResultMessage.Companion::parse)) {
                    is Result.Success ->
                        if (parsed.value.instanceId == instanceId) {
                            Result.Success(parsed.value.result)
                        } else {
                            Result.Failure(Error.OneOffScanResultSubmissionFailedWrongId.create(payload))
                        }
                    is Result.Failure ->
                        Result.Failure(Error.OneOffScanResultSubmissionFailed.create(payload, parsed.error))
                }
                is Result.Failure ->
                    Result.Failure(Error.OneOffScanResultSubmissionFailed.create(payload, decoded.error))
            }
            callback(result)
        }
    }

    fun cancelOneOffScan(webView: WebView, intendedVisibility: Boolean?, threshold: Int?) {
        // The callback is taken out under the lock but invoked after the lock is released, and at
        // most once, since the removal returns it to only one caller.
        stateLock.withLock { pendingCallbacks.remove(webView) }?.invoke(
            Result.Failure(
                Error.OneOffScanResultWebViewRenderProcessGone.create(webView.url, intendedVisibility, threshold)
            )
        )
    }

    fun getRuntimeDuration(): Long? {
        val installation = stateLock.withLock { installation }
        // Null when there is no installation or its runtime is not yet in the Ready state.
        return (installation?.webView?.state as? Runtime.State.Ready)?.duration
    }

    fun reportError(error: Error) {
        // Errors are reported with the base config, without web view overrides.
        val prevConfig = stateLock.withLock { config.base().toConfig() }

        Log.e("AdScanSDK", "Error: <${error.localizedMessage ?: "No description"}>")
        // Nothing is sent when Werror.from returns null.
        Werror.from(error, prevConfig, instanceId)?.let { sendWerror(it, prevConfig) }
    }

    fun loadConfig(configOld: ProtectionConfig, completion_mayLock: (Result<ProtectionConfig.ConfigBundle, Error>) -> Unit) {
        fetchAppConfig(configOld) {
            onConfigFetched(completion_mayLock, it)
        }
    }

    fun applyConfig(
        configWithWebViewOverridesNew: ProtectionConfig.ConfigBundle,
        configWithWebViewOverridesOld: ProtectionConfig.ConfigBundle,
        wasEnabled: Boolean,
        cancelOneOffScans: Boolean,
        completionWrapped_mayLock: (Result<Unit, Error>) -> Unit
    ) {
        applyConfigWithHandlers(
            configWithWebViewOverridesNew, wasEnabled, cancelOneOffScans,
            ConfigApplyHandlers(
                { onScanningScriptMessage(it) },
                { onRuntimeMessage(it) },
                { onWerrorMessage(it) },
                { onSlotMatchingMessage(it) },
                { onAdReporterMessage(it) },
                { onNativeScanningMessage(it) },
                { onOneOffScanMessage(it) },
                { onSettingsMessage(it) },
                { onConfigApplied(completionWrapped_mayLock, it) }
            )
        )
    }

    private fun reportAd2(report: AdReporter.Report, adSource: AdSource, completion: CompletionHandler) {
        val (base, scanReport) = stateLock.withLock {
            config.base().toConfig() to observer
        }
        // Exhaustive over the modes, so a new mode fails to compile until it is mapped here.
        val slotMatchingEnabled = when (base.adReporterMode()) {
            AdReporter.Mode.WebViewOnly -> false
            AdReporter.Mode.WebViewAndSlotMatching -> true
        }
        val handler = { result: Result<Pair<ScanningObserver, WebView>, Error> ->
            onReportAdFetched(completion, stateLock, report, result)
        }
        // A null result means the handler is invoked later, once the asynchronous lookup is done.
        val result: Result<Pair<ScanningObserver, WebView>, Error>? = try {
            // Order matters: a disabled analytics setting is reported before a missing observer.
            if (!base.isAnalyticsEnabled()) {
                Result.Failure(Error.ReportAdDisabled)
            } else if (scanReport == null) {
                Result.Failure(Error.ScanningNotAvailableUponAdReport)
            } else {
                when (adSource) {
                    is AdSource.WebViewSource -> Result.Success(scanReport to adSource.webView)

                    is AdSource.MarkedSource -> {
                        val marked = adSource.marked
                        if (!slotMatchingEnabled) {
                            Result.Failure(Error.SlotMatchingDisabledForAdReporter)
                        } else {
                            val slotView = when (marked) {
                                is SlotMatching.Marked.SlotView -> marked.slotView
                            }
                            findSlot(
                                SlotMatching.Matcher.Query.BySlotView(slotView),
                                SlotViewMatchHandler(this, handler, scanReport)
                            )
                            // The slot lookup is asynchronous; SlotViewMatchHandler delivers the
                            // result to handler.
                            null
                        }
                    }

                    is AdSource.PlacementSource -> {
                        val placementId = adSource.placementId
                        if (!slotMatchingEnabled) {
                            Result.Failure(Error.SlotMatchingDisabledForAdReporter)
                        } else {
                            findSlot(
                                SlotMatching.Matcher.Query.ByPlacementId(placementId),
                                PlacementMatchHandler(this, handler, scanReport)
                            )
                            // PlacementMatchHandler delivers the result to handler once the
                            // placement lookup completes.
                            null
                        }
                    }

                    is AdSource.NativeAdSource -> {
                        val nativeAd = adSource.nativeAd
                        val context = AppContextHolder.getContext()
                        val prepared: Result<Triple<WebView, String, String>, Error> = if (context == null) {
                            Result.Failure(Error.SubmitNativeAdDataApplicationContextNotAvailable)
                        } else {
                            when (val dataResult = NativeAd.parseNativeAd(nativeAd)) {
                                is Result.Success -> when (val htmlResult = NativeAdData.toHtml(dataResult.value)) {
                                    is Result.Success -> {
                                        // The scanning view shares this instance's web view client
                                        // and needs JavaScript to run the scan.
                                        val view = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context).apply {
                                            webViewClient = this@Lorvemex.webViewClient
                                            setTag(9998)
                                            settings.javaScriptEnabled = true
                                        }
                                        // Each native ad kind is given its own URL, which travels
                                        // to the scan task alongside the HTML.
                                        val url = when (nativeAd) {
                                            is NativeAd.GMA -> "https://nn.scan-host.example"
                                            is NativeAd.GMACustom -> "https://cn.scan-host.example"
                                        }
                                        Result.Success(Triple<WebView, String, String>(view, htmlResult.value, url))
                                    }
                                    is Result.Failure -> Result.Failure(Error.SubmitNativeAdData.create(htmlResult.error))
                                }
                                is Result.Failure -> Result.Failure(Error.SubmitNativeAdData.create(dataResult.error))
                            }
                        }
                        when (prepared) {
                            is Result.Failure -> Result.Failure(prepared.error)
                            is Result.Success -> {
                                val (view, html, url) = prepared.value
                                // The scan task runs through the main-thread runner and calls
                                // handler itself when done.
                                MainThreadRunner.run(NativeAdScanTask(this, scanReport, view, handler, url, html))
                                null
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any throwable, including one from findSlot or the native ad preparation, becomes an
            // Unexpected error passed to the handler instead of propagating.
            val unexpected = Error.Unexpected.create(e)
            // Logging is wrapped too, so a failure while logging cannot escape this catch.
            try {
                Log.e("AdScanSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            Result.Failure(unexpected)
        }
        // Only results known right away are delivered here; the null branches hand the same
        // handler to code that calls it later, so it is never called twice.
        if (result != null) {
            handler(result)
        }
    }
}
