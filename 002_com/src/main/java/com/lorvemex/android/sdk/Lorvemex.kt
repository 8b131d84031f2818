package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@LorvemexAPI
class Lorvemex internal constructor(
    config: ProtectionConfig.ConfigBundle,
    settings: Settings,
) {
    sealed class Target {
        object NoPlacement : Target()
        class Named(val placementId: String) : Target()
        object AnyPlacement : Target()
    }

    private var config: ProtectionConfig.ConfigBundle = config
    private val settings: Settings = settings
    private var observer: ScanResult? = null
    private val slotMatching: SlotMatching.SlotRegistry = SlotMatching.SlotRegistry()
    private val pendingCallbacks = LinkedHashMap<Any, Any>()
    private val pendingViews = LinkedHashSet<WebView>()
    private val registeredSlots = LinkedHashSet<WebView>()
    private val stateLock = ReentrantLock()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var refreshTask: ScheduledFuture<*>? = null

    private var installation: ScanConfig? = null
    private var scanningScript: ScanningScript? = null

    private val webViewClient: LorvemexNativeScanningWebViewClient
    private val bridgeNames: ConfigHolder

    companion object {
        // Random per-process id passed along with configs and error reports.
        private val instanceId: UInt = (Random().nextLong() and 0xFFFFFFFFL).toUInt()

        internal val jitterP: Double = Random().nextDouble()
        internal val jitterQ: Double = Random().nextDouble()
        internal val jitterR: Double = Random().nextDouble()
        internal val jitterS: Double = Random().nextDouble()
        internal val jitterT: Double = Random().nextDouble()

        private val companionLock = ReentrantLock()
        private var instance: Lorvemex? = null
        private var pendingInstance: Lorvemex? = null
        private val mainThreadHandler = Handler(Looper.getMainLooper())
        private val mainThreadLock = ReentrantLock()
        private val serialExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        private val workerExecutor: ExecutorService = Executors.newFixedThreadPool(2)
        private val scheduledExecutor: ScheduledExecutorService = Executors.newScheduledThreadPool(0)
        private val executorLock = ReentrantLock()
        private val defaults = SdkDefaults()
        private val buildInfo = BuildInfo()
    }

    private fun unregisterWebView(view: WebView) {
        val error = try {
            stateLock.withLock {
                pendingViews.remove(view)
            }
            null
        } catch (e: Throwable) {
            val unexpected = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (_: Throwable) {
            }
            unexpected
        }
        if (error != null) {
            // Errors are logged and sent as a Werror; failures while reporting are ignored.
            try {
                // The config is read under stateLock because the config field is a var that can be
                // replaced while this runs.
                val baseConfig = stateLock.withLock { config.current().protectionConfig() }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                val werror = Werror.fromError(error, baseConfig, instanceId)
                if (werror != null) {
                    reportWerror(werror, baseConfig)
                }
            } catch (_: Throwable) {
            }
        }
    }

    private fun onDetectionEvent(
        view: WebView,
        callback: Callback,
        detectionEventResult: Result<DetectionObserving.Event, Error>,
    ) {
        // A failed detection result is reported as a Werror first, then still delivered below as
        // an event.
        if (detectionEventResult is Result.Failure) {
            try {
                val error = detectionEventResult.error
                val baseConfig = stateLock.withLock { config.current().protectionConfig() }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                val werror = Werror.fromError(error, baseConfig, instanceId)
                if (werror != null) {
                    reportWerror(werror, baseConfig)
                }
            } catch (_: Throwable) {
            }
        }

        // On failure the callback receives the empty event, so the callback is always posted once
        // per result, whether it succeeded or failed.
        var detectionEvent = DetectionObserving.Event.empty
        if (detectionEventResult is Result.Success) {
            detectionEvent = detectionEventResult.value
        }

        // Delivery is posted to the main thread, so the callback never runs on the thread that
        // produced the result.
        MainThread.post(DetectionEventDelivery(callback, Pair(view, detectionEvent)))
    }

    private fun onMatchDownResult(matchDownResult: Result<*, Error>) {
        if (matchDownResult is Result.Failure) {
            try {
                val error = matchDownResult.error
                val baseConfig = stateLock.withLock { config.current().protectionConfig() }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                val werror = Werror.fromError(error, baseConfig, instanceId)
                if (werror != null) {
                    reportWerror(werror, baseConfig)
                }
            } catch (_: Throwable) {
            }
        }
    }

    private fun onReportAdFetched(
        report: AdReporter.Report,
        followup: (Result<Unit, Error>) -> Unit,
        lock: ReentrantLock,
        webViewFetchResult: Result<Pair<ScanResult, WebView?>, Error>,
    ) {
        val failure = try {
            when (webViewFetchResult) {
                is Result.Failure -> Result.Failure(webViewFetchResult.error)
                is Result.Success -> {
                    val (scanResult, webView) = webViewFetchResult.value
                    if (webView == null) {
                        Result.Failure(Error.ReportAdNoCorrespondingWebViewFound)
                    } else if (!lock.withLock { registeredSlots.add(webView) }) {
                        Result.Failure(Error.ReportAdAlreadyReporting)
                    } else {
                        val handler = ReportResultHandler(this, followup, lock, webView)
                        // From here on the handler owns completion. A failure while building or
                        // posting the report goes to the handler, not the outer catch.
                        val immediateFailure = try {
                            val params = AdReportMessages.ReportAdInternal.fromClientReport(
                                report,
                                Environment.current().sdkVersion,
                                buildInfo.buildNumber,
                            )
                            MainThread.post(ReportTask(this, handler, params, webView, scanResult))
                            null
                        } catch (e: Throwable) {
                            val unexpected = Error.Unexpected.fromThrowable(e)
                            try {
                                Log.e("LorvemexSDK", "Unexpected error $unexpected")
                            } catch (_: Throwable) {
                            }
                            Result.Failure(unexpected)
                        }
                        if (immediateFailure != null) {
                            handler.invoke(immediateFailure)
                        }
                        // Returns null so the outer path does not call followup as well. The
                        // handler is then the only caller of followup.
                        null
                    }
                }
            }
        } catch (e: Throwable) {
            val unexpected = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (_: Throwable) {
            }
            Result.Failure(unexpected)
        }
        // followup is called here only for failures that happen before a handler exists: a fetch
        // error, a missing WebView, a duplicate report, or an unexpected throw.
        if (failure != null) {
            followup(failure)
        }
    }

    private fun onConfigFetched(
        followup: (Result<ProtectionConfig.ConfigBundle, Error>) -> Unit,
        getConfigCDNResult: Result<RemoteConfig.JsConfig, Error>,
    ) {
        val configResult: Result<ProtectionConfig.ConfigBundle, Error> = try {
            when (getConfigCDNResult) {
                is Result.Success -> {
                    val remoteConfig = getConfigCDNResult.value
                    // The bridge config from bridgeNames is applied last, on top of the config
                    // built from settings and the remote config.
                    Result.Success(
                        ProtectionConfig.fromSettings(
                            settings,
                            remoteConfig,
                            instanceId,
                            jitterP,
                            jitterQ,
                            jitterR,
                            jitterS,
                        ).withConfig(bridgeNames.config)
                    )
                }
                is Result.Failure -> Result.Failure(getConfigCDNResult.error)
            }
        } catch (e: Throwable) {
            val unexpected = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (_: Throwable) {
            }
            Result.Failure(unexpected)
        }
        // A failure is logged and reported as a Werror before followup runs. Errors thrown while
        // reporting are dropped.
        if (configResult is Result.Failure) {
            try {
                val error = configResult.error
                val baseConfig = stateLock.withLock { config.current().protectionConfig() }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                val werror = Werror.fromError(error, baseConfig, instanceId)
                if (werror != null) {
                    reportWerror(werror, baseConfig)
                }
            } catch (_: Throwable) {
            }
        }
        // Runs exactly once on every path, with either the built bundle or the failure.
        followup(configResult)
    }

    /**
     * These clear and set helpers act only on Success. A Failure message leaves the stored value
     * as it was. Each write is made under stateLock.
     */
    private fun clearScanConfig(message: Result<*, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                installation = null
            }
        }
    }

    private fun setScanConfig(message: Result<ScanConfig, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                installation = message.value
            }
        }
    }

    private fun clearScanningScript(message: Result<*, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                scanningScript = null
            }
        }
    }

    private fun setScanningScript(message: Result<ScanningScript, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                scanningScript = message.value
            }
        }
    }

    private fun clearScanResult(message: Result<*, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                observer = null
            }
        }
    }

    private fun setScanResult(message: Result<ScanResult, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                observer = message.value
            }
        }
    }

    private fun cancelScheduledTask(message: Result<*, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                // cancel(false) does not interrupt a run already in progress. It only stops later
                // runs.
                refreshTask?.cancel(false)
                refreshTask = null
            }
        }
    }

    private fun setScheduledTask(message: Result<ScheduledFuture<*>, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                refreshTask = message.value
            }
        }
    }

    /**
     * All collected errors are folded into one Error.Update, so the completion sees a single
     * failure value.
     */
    private fun onUpdateResult(completion: (Result<Unit, Error>) -> Unit, result: Result<*, List<Error>>) {
        completion(
            when (result) {
                is Result.Success -> Result.Success(Unit)
                is Result.Failure -> Result.Failure(Error.Update.fromList(result.error))
            }
        )
    }

    private fun onScanningScriptFetched(
        hooks: HooksResultAggregator,
        detectionEnabled: Boolean,
        configBundle: ProtectionConfig.ConfigBundle,
        bridge: ConfigHolder,
        getScanningScriptResult: Result<ScanningScript, Error>,
    ) {
        // The download result is reported to the aggregator even when detection is disabled.
        hooks.reportDownloadTemplate(getScanningScriptResult)
        // With detection disabled, the template is not filled and no precompile result is
        // reported.
        val precompileResult = if (detectionEnabled) {
            try {
                when (getScanningScriptResult) {
                    is Result.Success -> fillScanningScriptTemplate(
                        getScanningScriptResult.value,
                        configBundle,
                        bridge,
                    )
                    is Result.Failure -> Result.Failure(getScanningScriptResult.error)
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (_: Throwable) {
                }
                Result.Failure(unexpected)
            }
        } else {
            null
        }
        precompileResult?.let(hooks::reportPrecompileScript)
        // finishOne runs on every path, including disabled detection and failures, so the
        // aggregator always learns that this step ended.
        hooks.finishOne()
    }
}
