/*
 * Keeps one SDK instance per process, along with its current configuration. It downloads the
 * remote app config and a scanning script template on background executors and injects the
 * compiled script into ad web views. Results that page script posts back are decoded, checked
 * against the per-process instanceId, and then handed to callers or uploaded as error reports.
 * Startup runs start, loadConfig, fetchAppConfig, onConfigFetched, handleGetConfigResult and
 * applyConfig, while the new instance waits in pendingInstance until applyUpdate promotes it.
 * applyConfig compares the old and new config to decide which hook, script and refresh-timer steps
 * to run, and a HooksResultAggregator collects their outcomes and fires one completion. Weak view
 * maps in the slot registry link placement ids, slot views and web views, so that reports,
 * detections and native ad scans can be tied to a placement.
 */
package com.lorvemex.android.sdk

import android.net.Uri
import android.net.http.HttpResponseCache
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URISyntaxException
import java.net.URL
import java.net.URLConnection
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import com.lorvemex.android.sdk.ConfigHolder.ConfigFactory
import com.lorvemex.android.sdk.JsonValue

/**
 * Entry point of the SDK. Instances are delivered through [Companion.initialize].
 */
@LorvemexAPI
class Lorvemex internal constructor(
    settings: Settings,
    config: ProtectionConfig.ConfigBundle,
    bridgeNames: ConfigHolder,
) {
    /**
     * Outcome of looking up the slot identifier of a [WebView].
     */
    sealed class Target {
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

    /**
     * Replaced as a whole only in applyConfig, which first takes a copy of the old bundle so the
     * old and new values can be compared. Callers get a copy or its baseConfig and do not change
     * this object in place.
     */
    internal var config: ProtectionConfig.ConfigBundle = config
    /**
     * Kept so that onConfigFetched can rebuild a ProtectionConfig from the settings plus each
     * newly downloaded remote config.
     */
    private val settings: Settings = settings
    /**
     * Compiled scanning script stored by setObserver after fillScanningScript succeeds. While it
     * is null, createAdTarget fails with ScanningNotAvailableUponIntegration and
     * reportAdFromSource fails with ScanningNotAvailableUponAdReport.
     */
    private var observer: ReportScript? = null
    /**
     * Keeps track of slot matching
     */
    private val slotMatching: SlotMatching.SlotRegistry = SlotMatching.SlotRegistry()
    // Callbacks of native ad web views that are still loading.
    private val pendingCallbacks = LinkedHashMap<WebView, (Result<Boolean, Error>) -> Unit>()
    /**
     * Web views whose one-off scan result has already arrived. onOneOffScanResult adds a view
     * here, and unregisterWebView, posted one second later on the main handler, removes it again.
     */
    private val pendingViews = LinkedHashSet<WebView>()
    /**
     * Web views with an ad report in progress. onReportAdFetched adds a view before it posts the
     * ReportTask. If the view is already in the set, add returns false and the second report fails
     * with ReportAdAlreadyReporting.
     */
    internal val registeredSlots = LinkedHashSet<WebView>()
    /**
     * Guards config and pendingCallbacks. Every read of config and every write to pendingCallbacks
     * shown here takes this lock.
     *
     * This guards config, scanningScript and installation wherever they are read or replaced
     * together.
     */
    internal val stateLock = ReentrantLock()
    /**
     * Handler on the main looper. It runs the delayed unregisterWebView and the three-second
     * listener expiry that scheduleSlotCheck posts.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Handle of the periodic refreshState job started in applyConfig. cancelScheduledTask cancels
     * it with cancel(false), so a refresh that is already running is allowed to finish.
     */
    private var refreshTask: ScheduledFuture<*>? = null

    /**
     * Holder for the installed loadDataWithBaseURL hook, or null. applyConfig reads it to choose
     * between installing, uninstalling or reusing the hook. When it is non-null, applyConfig
     * reports it as installed and does not install a second time.
     */
    private var installation: WebViewHolder? = null
    /**
     * Last downloaded script template. When the script URL is unchanged and only the shared
     * web-view config changed, applyConfig recompiles from this template without downloading it
     * again.
     */
    private var scanningScript: ScanningScript? = null

    /**
     * Supplies the prefix and postfix markers that fillScanningScript rejects if they already
     * appear in the filled source. It also provides the web-view part of each config bundle built
     * in onConfigFetched.
     */
    private val bridgeNames: ConfigHolder = bridgeNames

    /**
     * The client gets only a weak reference to this instance, so it does not keep the instance
     * reachable on its own. It is attached to every native-ad scanning web view created in this
     * class.
     */
    internal val webViewClient = LorvemexNativeScanningWebViewClient(WeakReference(this))

    /**
     * Static state shared by every instance: the per-process random draws, the published and
     * pending instance, the executors, and the download and upload helpers.
     */
    companion object {
        // Random per-process id passed along with configs and error reports.
        // Per-process identifier; payloads coming back from web views must carry the same value.
        // Keeps the low 32 bits so the value fits a UInt; for example, 0x1_2345_6789 becomes
        // 0x2345_6789. It is set once per class load and shared by every instance.
        internal val instanceId: UInt = (Random().nextLong() and 0xFFFFFFFFL).toUInt()

        // Random values drawn once per process.
        // Lies in [0, 1).
        internal val inAppEnableRandom: Double = Random().nextDouble()
        internal val inAppInitSamplingRandom: Double = Random().nextDouble()
        internal val inAppUpdateSamplingRandom: Double = Random().nextDouble()
        internal val inAppDetectionObservingRandom: Double = Random().nextDouble()
        // Also drawn once per process. It is passed into each SdkConfig built by createAdTarget,
        // logged in start, and sent as configRandom in the InAppUpdate diagnostic.
        internal val configRandom: Double = Random().nextDouble()

        // Serializes whole start calls. The check for an existing or pending instance and the
        // creation of a new one therefore cannot interleave between two callers.
        private val companionLock = ReentrantLock()
        // Published instance used by the static mark and submitNativeAd. It is read and written
        // only under instanceLock, and only applyUpdate sets it.
        private var instance: Lorvemex? = null
        // Instance created by start whose config load has begun but which applyUpdate has not yet
        // promoted. While it is set, another start call fails with LorvemexRepeatedInitialization.
        private var pendingInstance: Lorvemex? = null
        private val mainThreadHandler = Handler(Looper.getMainLooper())
        private val mainThreadLock = ReentrantLock()
        // Single thread, so config and script downloads run one at a time, in the order
        // fetchUrlAsync submits them.
        private val serialExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        // Two threads reserved for error-report uploads. Uploads do not wait behind the single
        // download thread, and at most two POSTs run at once.
        private val workerExecutor: ExecutorService = Executors.newFixedThreadPool(2)
        // Runs the fixed-delay refreshState jobs that applyConfig schedules.
        private val scheduledExecutor: ScheduledExecutorService = Executors.newScheduledThreadPool(0)
        // Taken only to read serialExecutor in fetchUrlAsync. The download task itself runs
        // outside the lock.
        private val executorLock = ReentrantLock()
        private val defaults = SdkDefaults()
        private val buildInfo = BuildInfo()
        // Guards instance and pendingInstance. start takes it while already holding companionLock.
        // The other readers here take it alone, so it is never held before companionLock.
        val instanceLock = ReentrantLock()

        /**
         * Drawn afresh for each config download, in the range [0, 1).
         */
        private fun randomSamplingValue(): Double = Random().nextDouble()

        private fun getMainHandler(): Handler = mainThreadHandler

        // Tag set on each native-ad scanning web view built in submitNativeAdData and
        // reportAdFromSource.
        private const val NATIVE_TAG_KEY = 9998

        // Used both by fetchScanningScript and by applyConfig when it compares the old and new
        // script URLs. Both sides therefore build the URL with the same format.
        @JvmField
        internal val configUrlFormat = VersionScanningScriptAPI()

        // Periodic body of the refresh timer. It downloads the app config again, using a copy of
        // the current bundle, and ConfigResultHandler handles the outcome. Any throwable is
        // caught, logged and uploaded as a Werror against the base config in use. A scheduled task
        // that threw would stop its later runs, so catching everything here keeps the refresh
        // going.
        private fun refreshState(lorvemex: Lorvemex) {
            val unexpected: Error.Unexpected? = try {
                // The copy is taken under the lock, so a later swap in applyConfig cannot change
                // the bundle this refresh passes on to ConfigResultHandler.
                val config = lorvemex.stateLock.withLock {
                    lorvemex.config.copy()
                }

                // Only starts the download; the result arrives later from the main handler, so a
                // null here means only that starting did not throw.
                lorvemex.loadConfig(
                    config.baseConfig,
                    ConfigResultHandler(lorvemex, config)
                )
                null
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                unexpected
            }
            // Report the unexpected error with the current base config.
            if (unexpected != null) {
                // The report path has its own catch-all, so a failure while logging or uploading
                // cannot escape onto the scheduler thread either.
                try {
                    val baseConfig = lorvemex.stateLock.withLock {
                        lorvemex.config.baseConfig
                    }
                    Log.e("LorvemexSDK", "Error: <" + (unexpected.localizedMessage ?: "No description") + ">")
                    val werror = Werror.fromError(unexpected, baseConfig, instanceId)
                    if (werror != null) {
                        sendErrorReport(werror, baseConfig)
                    }
                } catch (ignored: Throwable) {
                }
            }
        }

        /**
         * Same catch, log and report pattern as refreshState. Errors from notifyPlacement never
         * reach the caller.
         */
        private fun scanWebView(lorvemex: Lorvemex, view: WebView, listener: ((String?) -> Unit)?) {
            // notifyPlacement posts its listener and completion calls itself. Returning null here
            // only means that the lookup did not throw.
            val unexpected: Error.Unexpected? = try {
                lorvemex.notifyPlacement(view, listener)
                null
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                unexpected
            }
            // Report the unexpected error with the current base config.
            if (unexpected != null) {
                // Reporting uses the base config read now, which may already differ from the one
                // in force when the scan started.
                try {
                    val baseConfig = lorvemex.stateLock.withLock {
                        lorvemex.config.baseConfig
                    }
                    Log.e("LorvemexSDK", "Error: <" + (unexpected.localizedMessage ?: "No description") + ">")
                    val werror = Werror.fromError(unexpected, baseConfig, instanceId)
                    if (werror != null) {
                        sendErrorReport(werror, baseConfig)
                    }
                } catch (ignored: Throwable) {
                }
            }
        }

        // Posted to the main thread by resolveTarget, where findWebView walks the view hierarchy.
        // The listener gets Success(null) when the slot holds no web view or more than one, and a
        // Failure only when the walk throws.
        private fun resolveWebView(
            lorvemex: Lorvemex,
            listener: (Result<WebView?, Error>) -> Unit,
            view: View
        ) {
            val result: Result<WebView?, Error> = try {
                val webView = lorvemex.findWebView(view)
                Result.Success(webView)
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }
            // Called on every path, so the listener gets exactly one result, either the found web
            // view or the wrapped throwable.
            listener.invoke(result)
        }

        // Runs on the main thread after the registry locks have been released. Every listener
        // receives the same placement id, in list order.
        private fun notifyListeners(listeners: List<(String) -> Unit>, message: String) {
            for (listener in listeners) {
                listener.invoke(message)
            }
        }

        /**
         * Like scanWebView, but notifyPlacement gets no listener.
         */
        private fun scanWebViewWithoutListener(lorvemex: Lorvemex, view: WebView) {
            // Same as scanWebView, except that nothing waits for the placement, so a miss goes
            // unnoticed.
            val unexpected: Error.Unexpected? = try {
                lorvemex.notifyPlacement(view, null)
                null
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                unexpected
            }
            // Report the unexpected error with the current base config.
            if (unexpected != null) {
                try {
                    val baseConfig = lorvemex.stateLock.withLock {
                        lorvemex.config.baseConfig
                    }
                    Log.e("LorvemexSDK", "Error: <" + (unexpected.localizedMessage ?: "No description") + ">")
                    val werror = Werror.fromError(unexpected, baseConfig, instanceId)
                    if (werror != null) {
                        sendErrorReport(werror, baseConfig)
                    }
                } catch (ignored: Throwable) {
                }
            }
        }

        // Tells a waiting completion that no placement was found for the web view, by passing null
        // instead of an id.
        private fun notifyWithoutMessage(listener: (String?) -> Unit) {
            listener.invoke(null)
        }

        // Listeners that were parked for the web view get the placement id first, then the
        // caller's completion does. Either one may be absent.
        private fun notifyListenersAndCompletion(
            listeners: List<(String) -> Unit>?,
            completion: ((String?) -> Unit)?,
            message: String
        ) {
            if (listeners != null) {
                for (listener in listeners) {
                    listener.invoke(message)
                }
            }
            if (completion != null) {
                completion.invoke(message)
            }
        }

        // Builds a hidden scanning web view for a native ad. createAdTarget decides sampling and
        // scanning, the parsed ad data is rendered to HTML, and prepareWebView injects the script.
        // The listener then waits in pendingCallbacks until onOneOffScanResult or cancelOneOffScan
        // removes it. Each failure in this chain is wrapped in SubmitNativeAdData and given to the
        // listener at once. On success the listener is not called here.
        private fun submitNativeAdData(
            lorvemex: Lorvemex,
            ad: NativeAd,
            listener: (Result<Boolean, Error>) -> Unit
        ) {
            val baseConfig = lorvemex.stateLock.withLock {
                lorvemex.config.baseConfig
            }
            val context = AppContextHolder.getContext()
            // Without an application context no web view can be built, so the submission stops
            // before any config or sampling work.
            val error: Error? = if (context == null) {
                Error.SubmitNativeAdDataApplicationContextNotAvailable
            } else {
                // The base URL depends on the ad variant. The HTML is later loaded under this same
                // origin.
                val baseURL = when (ad) {
                    is NativeAd.GMA -> "https://nn.scanner.example"
                    is NativeAd.GMACustom -> "https://cn.scanner.example"
                }
                // Passing true makes createAdTarget use viewabilityThreshold and isScanningLimited
                // instead of samplingThreshold and isTimeoutEnabled.
                when (val fetchResult = lorvemex.createAdTarget(baseURL, true, baseConfig)) {
                    is Result.Success -> {
                        val fetched = fetchResult.value
                        val adEnvironment = fetched.injector
                        // The SdkConfig exists only when the random draw in createAdTarget sampled
                        // this ad. It is reported as an InAppSample before the HTML steps, even if
                        // those steps fail afterwards.
                        if (adEnvironment != null) {
                            sendEnvironmentConfig(adEnvironment, baseConfig)
                        }
                        // A failed scanning part ends the submission with an error before any web
                        // view is created. Causes include scanning disabled, target excluded,
                        // memory threshold reached, or no compiled observer.
                        when (val htmlKeyResult = fetched.htmlInjectionResult) {
                            is Result.Success -> {
                                val htmlKey = htmlKeyResult.value
                                when (val nativeAdDataResult = NativeAd.parseNativeAd(ad)) {
                                    is Result.Success -> {
                                        when (val htmlResult = NativeAdData.toHtml(nativeAdDataResult.value)) {
                                            is Result.Success -> {
                                                val html = htmlResult.value
                                                val webView =
                                                    ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context)
                                                // The client and tag are set before loading, so the
                                                // load runs through lorvemex.webViewClient.
                                                webView.webViewClient = lorvemex.webViewClient
                                                // Set before the load, so the tag already marks this
                                                // view as a native-ad scanning view when the client
                                                // first sees it.
                                                webView.tag = NATIVE_TAG_KEY
                                                val page = lorvemex.prepareWebView(webView, htmlKey, html).value
                                                // The callback is registered before
                                                // loadDataWithBaseURL, so a result posted back from
                                                // this page always finds it in pendingCallbacks.
                                                lorvemex.stateLock.withLock {
                                                    lorvemex.pendingCallbacks[webView] = listener
                                                }
                                                webView.loadDataWithBaseURL(baseURL, page, "text/html", "UTF-8", null)
                                                null
                                            }

                                            is Result.Failure -> Error.SubmitNativeAdData.fromError(htmlResult.error)
                                        }
                                    }

                                    is Result.Failure -> Error.SubmitNativeAdData.fromError(nativeAdDataResult.error)
                                }
                            }

                            is Result.Failure -> Error.SubmitNativeAdData.fromError(htmlKeyResult.error)
                        }
                    }

                    is Result.Failure -> Error.SubmitNativeAdData.fromError(fetchResult.error)
                }
            }
            // error is null only on the path that started a load. That path answers later, through
            // the callback stored in pendingCallbacks.
            if (error != null) {
                listener.invoke(Result.Failure(error))
            }
        }

        // Describes a sampled SdkConfig as an InAppSample report and uploads it through the error
        // reporting channel, tagged with the config's property id. scriptUrl and domains are left
        // out when they are null, not sent as JSON null.
        private fun sendEnvironmentConfig(
            adEnvironment: SdkConfig,
            baseConfig: ProtectionConfig
        ) {
            val data = buildMap<String, JsonValue> {
                val baseURL = adEnvironment.scriptUrl
                if (baseURL != null) {
                    put("baseURL", JsonValue.JsonString(baseURL))
                }
                put("isNative", JsonValue.JsonBoolean(adEnvironment.enabled))
                put("versionConfigCDNFormat", JsonValue.JsonString(buildInfo.buildNumber))
                put("versionScanningScriptAPI", JsonValue.JsonString(buildInfo.buildNumber))
                put("additionalConfigRandom", JsonValue.JsonNumber(adEnvironment.sampleRate))
                val domains = adEnvironment.domains
                if (domains != null) {
                    val values = domains.map { JsonValue.JsonString(it) }
                    // Copies the mapped list into the Array that JsonArray takes. For example,
                    // domains a and b become a two-element array of JSON strings in the same
                    // order.
                    put("additionalConfigsSelected", JsonValue.JsonArray(Array<JsonValue>(values.size) { values[it] }))
                }
                // The environment field is encoded from the SdkConfig's own environment, which
                // createAdTarget fills from Environment.getInstance().
                put("environment", ConfigMapper.encodeEnvironment(Environment, adEnvironment.environment))
            }
            val sample = Report("InAppSample", JsonValue.JsonObject(data))
            val werror = Werror.fromReport(sample, baseConfig.propertyId, instanceId)
            sendErrorReport(werror, baseConfig)
        }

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
            // Wraps the nullable completion, so both the early-failure path below and the
            // asynchronous config path go through the same callback.
            val handler = ResultCallback(completion)
            try {
                // A synchronous throw from start is turned into a Failure passed to the
                // completion.
                start(settings, handler)
            } catch (error: Throwable) {
                val sdkError = Error.Unexpected.wrap(error)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $sdkError")
                } catch (ignored: Throwable) {
                }
                // When start throws synchronously no config exists yet, so null is passed as the
                // config together with the wrapped error.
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
            // The config is null only when matchMarkedSlot threw. That error is then logged but not
            // reported.
            val pair: Pair<Result<Unit, Error>, ProtectionConfig?> = try {
                // dispatchSlotMarked returns its own failure when no instance is published, and
                // pairs that failure with a null config.
                dispatchSlotMarked(valueToMark, withPlacementId)
            } catch (error: Throwable) {
                val sdkError = Error.Unexpected.wrap(error)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $sdkError")
                } catch (ignored: Throwable) {
                }
                Pair(Result.Failure(sdkError), null)
            }

            // Both a throw and LorvemexNotInitialized leave the config null. Such failures are
            // returned to the caller without being logged a second time or uploaded.
            val result = pair.first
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

                            // Werror.fromError may return null, in which case nothing is uploaded
                            // and the failure is still returned.
                            Werror.fromError(error, config, instanceId)
                                ?.let { sendErrorReport(it, config) }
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
        @LorvemexAPI
        fun submitNativeAd(
            nativeAd: NativeAd,
            completion: Completion<Result<Boolean, Error>>
        ) {
            // Same wrapping as initialize. processNativeAd fails with LorvemexNotInitialized until
            // applyUpdate has published an instance.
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
            function: Function2<Result<Any?, Any?>, ProtectionConfig?, Unit>,
            result: Result<Pair<Any?, ProtectionConfig?>, Pair<Any?, ProtectionConfig?>>
        ) {
            // For Success of (v, cfg), function receives Success(v) and cfg. For Failure of (e,
            // cfg), it receives Failure(e) and cfg. The config therefore travels beside the
            // result.
            val pair: Pair<Result<Any?, Any?>, ProtectionConfig?> = when (result) {
                is Result.Success -> Pair(Result.Success(result.value.first), result.value.second)
                is Result.Failure -> Pair(Result.Failure(result.error.first), result.error.second)
            }
            function(pair.component1(), pair.component2())
        }

        // Handles the first config download during start. The runtime checks on SDK, device, app,
        // web view and OS must pass. The HTTP response cache is then installed when in-app
        // scanning is on, and applyConfig runs with ConfigAppliedCompletion. A failed download, a
        // failed runtime check or a throw reaches completion paired with the settings-only base
        // config, not the downloaded one.
        internal fun handleGetConfigResult(
            function: (Result<*, *>, ProtectionConfig?) -> Unit,
            newInstance: Lorvemex,
            initialConfigWithConfigForAllWebViews: ProtectionConfig.ConfigBundle,
            environment: Environment,
            getConfigResult: Result<*, *>
        ) {
            val initialConfig = initialConfigWithConfigForAllWebViews.baseConfig
            // Every failure below goes through completion, which unwrapPairResult splits back into
            // a plain result and its config before calling function.
            val completion: (Result<Pair<Any?, ProtectionConfig?>, Pair<Any?, ProtectionConfig?>>) -> Unit = { unwrapPairResult(function, it) }
            val failure: Pair<Error, ProtectionConfig>? = try {
                val result: Result<*, *> = when (getConfigResult) {
                    is Result.Success -> {
                        // Unchecked cast. This value comes from loadConfig, whose success type is
                        // a ConfigBundle.
                        val value = getConfigResult.value as ProtectionConfig.ConfigBundle
                        val config = value.baseConfig
                        val runtimeResult = Runtime.validate(
                            config.runtimeCheckSdk(),
                            config.runtimeCheckDevice(),
                            config.runtimeCheckApp(),
                            config.runtimeCheckWebView(),
                            config.runtimeCheckOs()
                        )
                        // A failed runtime check skips both the cache install and applyConfig, and
                        // becomes the failure returned below.
                        if (runtimeResult is Result.Success) {
                            // Installs the HTTP response cache when the config asks for it.
                            val cacheError: Error? = try {
                                if (config.isInAppScanningEnabled) {
                                    // HttpResponseCache is process-wide. A cache that is already
                                    // installed is kept, and no second one is installed.
                                    if (HttpResponseCache.getInstalled() == null) {
                                        val context = AppContextHolder.getContext()
                                        if (context == null) {
                                            Error.HTTPCacheApplicationContextMissing
                                        } else {
                                            val cacheDir = context.cacheDir
                                            if (cacheDir == null) {
                                                Error.HTTPCacheDirectoryCannotBeFoundInApplicationContext
                                            } else {
                                                // Caps the cache at 1,572,864 bytes (1.5 MiB) in the
                                                // app's cache directory. downloadData enables
                                                // caching, so config and script downloads can then
                                                // be answered from it.
                                                HttpResponseCache.install(cacheDir, 1572864L)
                                                null
                                            }
                                        }
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            } catch (e: Throwable) {
                                val unexpected = Error.Unexpected.from(e)
                                try {
                                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                                } catch (ignored: Throwable) {
                                }
                                unexpected
                            }
                            // A cache problem is only reported. applyConfig still runs, and
                            // downloads then go out without a cache.
                            if (cacheError != null) {
                                try {
                                    Log.e("LorvemexSDK", "Error: <${cacheError.localizedMessage ?: "No description"}>")
                                    val werror = Werror.fromError(cacheError, config, instanceId)
                                    if (werror != null) {
                                        sendErrorReport(werror, config)
                                    }
                                } catch (ignored: Throwable) {
                                }
                            }
                            // Through the five-argument overload, true becomes isInitial and false
                            // becomes forceDownload. This first apply therefore compares nothing
                            // against the old config and downloads the script whenever scanning is
                            // enabled.
                            newInstance.applyConfig(
                                value,
                                initialConfigWithConfigForAllWebViews,
                                true,
                                false,
                                ConfigAppliedCompletion(config, completion, environment, newInstance)
                            )
                        }
                        // On success nothing is sent to completion here. ConfigAppliedCompletion
                        // answers once applyConfig reports done.
                        runtimeResult
                    }
                    is Result.Failure -> Result.Failure(getConfigResult.error)
                }
                // Only failures produce a pair. The error is cast to Error because this path
                // handles results typed Result<*, *>.
                when (result) {
                    is Result.Success -> null
                    is Result.Failure -> Pair(result.error as Error, initialConfigWithConfigForAllWebViews.baseConfig)
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.from(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                // A throw anywhere above, including in applyConfig, is reported to completion with
                // the settings-only base config.
                Pair(unexpected, initialConfig)
            }
            if (failure != null) {
                completion(Result.Failure(failure))
            }
        }

        // Adapter that lets start pass the download result, together with the instance, bundle and
        // environment it captured, into handleGetConfigResult.
        internal fun forwardGetConfigResult(
            function: (Lorvemex, ProtectionConfig.ConfigBundle, Environment, Result<*, *>) -> Unit,
            lorvemex: Lorvemex,
            bundle: ProtectionConfig.ConfigBundle,
            environment: Environment,
            getConfigResult: Result<*, *>
        ) {
            function(lorvemex, bundle, environment, getConfigResult)
        }

        // Pairs a native ad result with the config captured in processNativeAd before the
        // submission started.
        internal fun forwardResult(
            function: (Result<Boolean, Error>, ProtectionConfig?) -> Unit,
            config: ProtectionConfig,
            result: Result<Boolean, Error>
        ) {
            function(result, config)
        }

        // Decodes the downloaded bytes into a remote config and resolves it with a sampling value.
        // The value is the random argument, or a fresh draw for each download when random is null,
        // and fetchAppConfig passes null. Each failure is wrapped together with the URL, uploaded
        // as a Werror against the config that made the request, and still handed to function.
        internal fun onConfigDownloaded(
            config: ProtectionConfig,
            function: (Result<ConfigResolver.ResolvedConfig, Error>) -> Unit,
            random: Double?,
            url: URL,
            downloadResult: Result<*, *>
        ) {
            val result: Result<ConfigResolver.ResolvedConfig, Error> = try {
                when (downloadResult) {
                    is Result.Success -> {
                        // Unchecked cast. downloadData produces a ByteArray on success.
                        val bytes = downloadResult.value as ByteArray
                        when (val decoded = Parser.decode(
                            bytes,
                            ConfigCDNDecoder(ConfigResolver)
                        )) {
                            is Result.Success -> {
                                val remoteConfig = decoded.value
                                // With a null random, each download draws its own value, so two
                                // refreshes in the same process may resolve to different remote
                                // configs.
                                val samplingValue = random ?: Lorvemex.randomSamplingValue()
                                when (val resolved = remoteConfig.resolve(samplingValue, Environment.getInstance())) {
                                    is Result.Success -> Result.Success(resolved.value)
                                    is Result.Failure -> Result.Failure(
                                        Error.ConfigCDNRetrieval.from(url.toString(), resolved.error)
                                    )
                                }
                            }
                            is Result.Failure -> Result.Failure(
                                Error.ConfigCDNRetrieval.from(url.toString(), decoded.error)
                            )
                        }
                    }
                    is Result.Failure -> Result.Failure(
                        Error.ConfigCDNRetrieval.from(url.toString(), downloadResult.error as Error)
                    )
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.from(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }
            try {
                // Reporting happens before function is called, and its own failures are swallowed,
                // so function is called on every path.
                if (result is Result.Failure) {
                    val error = result.error
                    Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                    val werror = Werror.fromError(error, config, instanceId)
                    if (werror != null) {
                        sendErrorReport(werror, config)
                    }
                }
            } catch (ignored: Throwable) {
            }
            function(result)
        }

        // The downloaded bytes only need to decode as UTF-8 before the text becomes a
        // ScanningScript. Its placeholders are checked later, in fillScanningScript. Failures are
        // wrapped together with the URL, reported, and passed on.
        internal fun onScanningScriptDownloaded(
            config: ProtectionConfig,
            function: (Result<ScanningScript, Error>) -> Unit,
            url: URL,
            downloadResult: Result<*, *>
        ) {
            val result: Result<ScanningScript, Error> = try {
                when (downloadResult) {
                    is Result.Success -> {
                        val bytes = downloadResult.value as ByteArray
                        when (val decoded = Parser.decodeUtf8(bytes)) {
                            is Result.Success -> Result.Success(ScanningScript(decoded.value))
                            is Result.Failure -> Result.Failure(
                                Error.ScanningScriptDownload.from(url.toString(), decoded.error)
                            )
                        }
                    }
                    is Result.Failure -> Result.Failure(
                        Error.ScanningScriptDownload.from(url.toString(), downloadResult.error as Error)
                    )
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.from(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }
            try {
                if (result is Result.Failure) {
                    val error = result.error
                    Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                    val werror = Werror.fromError(error, config, instanceId)
                    if (werror != null) {
                        sendErrorReport(werror, config)
                    }
                }
            } catch (ignored: Throwable) {
            }
            function(result)
        }

        // Blocking GET that runs on the serial executor. It opens the connection, requires HTTP
        // 200 for HTTP(S) URLs, reads the body in 4 KiB chunks and treats an empty body as
        // DownloadNoData. Each IOException becomes DownloadFailed with the URL, and any other
        // throwable becomes Unexpected. The outcome is posted to the main handler instead of
        // returned, so callback runs on the main thread.
        fun downloadData(callback: (Result<ByteArray, Error>) -> Unit, url: URL) {
            val mainHandler = getMainHandler()
            val result: Result<ByteArray, Error> = try {
                run download@{
                    val urlConnection: URLConnection
                    try {
                        urlConnection = url.openConnection()
                            ?: return@download Result.Failure(
                                Error.DownloadConnectionIsNull.create(url.toString())
                            )
                    } catch (exception: IOException) {
                        return@download Result.Failure(
                            Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                        )
                    }
                    // Five-second connect timeout.
                    urlConnection.connectTimeout = 5000
                    // Both caching flags are on, so the HttpResponseCache installed in
                    // handleGetConfigResult may serve the request.
                    urlConnection.defaultUseCaches = true
                    urlConnection.useCaches = true
                    try {
                        urlConnection.connect()
                    } catch (exception: IOException) {
                        return@download Result.Failure(
                            Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                        )
                    }
                    val downloadResult: Result<ByteArray, Error> = run read@{
                        // If the URL connection is HTTP/HTTPS, we should also validate the HTTP status code
                        if (urlConnection is HttpURLConnection) {
                            val statusCode = try {
                                urlConnection.responseCode
                            } catch (exception: IOException) {
                                return@read Result.Failure(
                                    Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                                )
                            }
                            // Any status other than 200 is a failure, including other 2xx codes
                            // such as 204 or 206, and the failure carries the status code.
                            if (statusCode != HttpURLConnection.HTTP_OK) {
                                return@read Result.Failure(
                                    Error.DownloadHTTPResponseNotOK.create(url.toString(), statusCode)
                                )
                            }
                        }
                        val inputStream: InputStream = try {
                            urlConnection.getInputStream()
                                ?: return@read Result.Failure(
                                    Error.DownloadInputStreamIsNull.create(url.toString())
                                )
                        } catch (exception: IOException) {
                            return@read Result.Failure(
                                Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                            )
                        }
                        val inputStreamReader = BufferedInputStream(inputStream, 4 * 1024)
                        val outputStream = ByteArrayOutputStream()
                        val chunk = ByteArray(4 * 1024)
                        var bytesRead: Int
                        val readResult: Result<ByteArray, Error> = try {
                            // read returns -1 at the end of the stream. Each pass copies only the
                            // bytesRead bytes that were filled into chunk. For example, a
                            // 9000-byte body arrives as 4096, 4096 and 808.
                            while (inputStreamReader.read(chunk).also { bytesRead = it } != -1) {
                                outputStream.write(chunk, 0, bytesRead)
                            }
                            try {
                                outputStream.close()
                                val data = outputStream.toByteArray()
                                // A 200 response with an empty body is turned into a failure, so
                                // callers never receive an empty array.
                                if (data.isEmpty()) {
                                    Result.Failure(Error.DownloadNoData.create(url.toString()))
                                } else {
                                    Result.Success(data)
                                }
                            } catch (exception: IOException) {
                                Result.Failure(
                                    Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                                )
                            }
                        } catch (exception: IOException) {
                            Result.Failure(
                                Error.DownloadFailed.create(url.toString(), exception.localizedMessage ?: "")
                            )
                        }
                        // Both streams are closed whatever readResult holds, and close errors
                        // never replace it.
                        try {
                            inputStreamReader.close()
                        } catch (exception: IOException) {
                            // ignore
                        }
                        try {
                            inputStream.close()
                        } catch (exception: IOException) {
                            // ignore
                        }
                        readResult
                    }
                    // If the URL connection is HTTP/HTTPS, finalize the HTTP connection
                    if (urlConnection is HttpURLConnection) {
                        urlConnection.disconnect()
                    }
                    downloadResult
                }
            } catch (throwable: Throwable) {
                val error = Error.Unexpected.create(throwable)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $error")
                } catch (throwable: Throwable) {
                    // ignore
                }
                Result.Failure(error)
            }
            try {
                // If posting throws, the error is dropped and callback is never called.
                mainHandler.post(ResultRunnable(callback, result))
            } catch (throwable: Throwable) {
                // ignore
            }
        }

        // Sends the payload as a POST request and posts the outcome to the main handler.
        fun uploadPayload(function: (Result<Unit, Error>) -> Unit, url: URL, bs: ByteArray) {
            // The outcome is posted to this main handler rather than returned, so function runs on
            // the main thread.
            val handler = getMainHandler()

            val result = try {
                run upload@{
                    val connection: URLConnection? = try {
                        url.openConnection()
                    } catch (e: IOException) {
                        return@upload Result.Failure(
                            Error.UploadFailed.create(
                                url.toString(),
                                e.localizedMessage ?: ""
                            )
                        )
                    }
                    if (connection == null) {
                        return@upload Result.Failure(
                            Error.UploadConnectionIsNull.create(
                                url.toString()
                            )
                        )
                    }

                    // Only HTTP(S) connections can carry this POST, so any other URL scheme fails
                    // here before any request setting is made.
                    if (connection !is HttpURLConnection) {
                        return@upload Result.Failure(
                            Error.UploadConnectionUnexpectedType.create(
                                url.toString(),
                                connection.javaClass
                            )
                        )
                    }

                    val uploadResult = run send@{
                        with(connection) {
                            connectTimeout = 5000
                            // Caches are disabled, so each report goes to the server and is not
                            // stored on the device.
                            defaultUseCaches = false
                            useCaches = false
                            doOutput = true
                            // The body is the base64 text that sendErrorReport produces, hence the
                            // plain-text content type.
                            setRequestProperty("Content-Type", "text/plain; charset=utf-8")

                            try {
                                // The request method has to be set before connect. Setting it
                                // after connecting throws ProtocolException.
                                requestMethod = "POST"
                            } catch (e: ProtocolException) {
                                return@send Result.Failure(
                                    Error.UploadFailed.create(
                                        url.toString(),
                                        e.localizedMessage ?: ""
                                    )
                                )
                            }

                            try {
                                connect()
                            } catch (e: IOException) {
                                return@send Result.Failure(
                                    Error.UploadFailed.create(
                                        url.toString(),
                                        e.localizedMessage ?: ""
                                    )
                                )
                            }
                        }

                        // Write
                        val outputStream: OutputStream? = try {
                            connection.outputStream
                        } catch (e: IOException) {
                            return@send Result.Failure(
                                Error.UploadFailed.create(
                                    url.toString(),
                                    e.localizedMessage ?: ""
                                )
                            )
                        }
                        if (outputStream == null) {
                            return@send Result.Failure(Error.UploadOutputStreamIsNull.create(url.toString()))
                        }

                        val bufferedStream = BufferedOutputStream(outputStream)
                        try {
                            bufferedStream.write(bs)
                        } catch (e: IOException) {
                            return@send Result.Failure(
                                Error.UploadFailed.create(
                                    url.toString(),
                                    e.localizedMessage ?: ""
                                )
                            )
                        }

                        // flush pushes the buffered payload to the connection, and close ends the
                        // request body before the response is read.
                        val streamResult = run stream@{
                            try {
                                bufferedStream.flush()
                            } catch (e: IOException) {
                                return@stream Result.Failure(
                                    Error.UploadFailed.create(
                                        url.toString(),
                                        e.localizedMessage ?: ""
                                    )
                                )
                            }
                            try {
                                bufferedStream.close()
                            } catch (e: IOException) {
                                return@stream Result.Failure(
                                    Error.UploadFailed.create(
                                        url.toString(),
                                        e.localizedMessage ?: ""
                                    )
                                )
                            }

                            // Access the response to complete the request
                            val inputStream: InputStream? = try {
                                // Reading the response stream is what makes HttpURLConnection
                                // complete the exchange. A server error here becomes UploadFailed.
                                connection.inputStream
                            } catch (e: IOException) {
                                return@stream Result.Failure(
                                    Error.UploadFailed.create(
                                        url.toString(),
                                        e.localizedMessage ?: ""
                                    )
                                )
                            }
                            if (inputStream == null) {
                                return@stream Result.Failure(Error.UploadInputStreamIsNull.create(url.toString()))
                            }
                            try {
                                inputStream.close()
                            } catch (e: IOException) {
                                // Closing errors do not affect the result
                            }
                            Result.Success(Unit)
                        }

                        // outputStream sits beneath bufferedStream and may already be closed. A
                        // failure on this second close is ignored.
                        try {
                            outputStream.close()
                        } catch (e: IOException) {
                            // Closing errors do not affect the result
                        }
                        streamResult
                    }

                    // Reached on every path once the connection is known to be an
                    // HttpURLConnection, including when sending failed.
                    connection.disconnect()
                    uploadResult
                }
            } catch (error: Throwable) {
                val wrapped = Error.Unexpected.create(error)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $wrapped")
                } catch (e: Throwable) {
                    // Logging failures are ignored
                }
                Result.Failure(wrapped)
            }

            try {
                handler.post(ResultRunnable(function, result))
            } catch (e: Throwable) {
                // Posting failures are ignored
            }
        }

        // Upload results only lead to a log line on failure. Reports are not retried.
        private fun onErrorReportUploaded(report: ByteArray, uploadResult: Result<Any?, Error>) {
            try {
                when (uploadResult) {
                    is Result.Success -> Unit
                    is Result.Failure -> Log.e(
                        "LorvemexSDK",
                        "Error Report failed: report <" + report.toString() + ">, error <" +
                            uploadResult.error.localizedMessage + ">"
                    )
                }
            } catch (t: Throwable) {
                // Failures while logging are ignored
            }
        }

        private fun dispatchSlotMarked(
            marked: SlotMatching.Marked,
            identifier: String
        ): Pair<Result<Unit, Error>, ProtectionConfig?> {
            // The two locks are never held together. The shared instance and its config are read
            // separately, and matchMarkedSlot runs outside both locks. The returned config is the
            // one read before the slot was applied.
            val lorvemex = instanceLock.withLock { instance }
            // Without a published instance there is no config to report against, so null is paired
            // with the failure.
            if (lorvemex == null) {
                return Pair(Result.Failure(Error.LorvemexNotInitialized), null)
            }
            val protectionConfig = lorvemex.stateLock.withLock { lorvemex.config.baseConfig }
            lorvemex.matchMarkedSlot(marked, identifier)
            return Pair(Result.Success(Unit), protectionConfig)
        }

        // Builds a ReportScript from the template. The quoted '$lorvemex_si' placeholder is
        // replaced with the shared web-view config source. The result must not contain either
        // marker, and it is then cut into three pieces around the '$lorvemex_in' and
        // '$lorvemex_sw' placeholders. The final boolean is true when the in placeholder comes
        // first.
        private fun fillScanningScript(
            script: ScanningScript,
            config: ProtectionConfig.ConfigBundle,
            session: ConfigHolder
        ): Result<ReportScript, Error> {
            val markers = session.config.prefix to session.config.postfix
            val configForAllScanningScripts = config.configForAllWebViews
            // replace substitutes every occurrence of the quoted placeholder, not only the first
            // one.
            val source = script.template.replace("'\$lorvemex_si'", configForAllScanningScripts.source)
            val length = source.length
            val firstMarker = markers.first
            // Markers are checked after the substitution, so a config source that contains a
            // marker is rejected as well. Index 0 or 1 in the error names the marker that was
            // found.
            if (source.contains(firstMarker)) {
                return Result.Failure(Error.ScanningScriptTemplateFillCRMPRCSRC(0, firstMarker))
            }
            val secondMarker = markers.second
            if (source.contains(secondMarker)) {
                return Result.Failure(Error.ScanningScriptTemplateFillCRMPRCSRC(1, secondMarker))
            }
            // Only the first occurrence counts. A second copy of a placeholder would stay inside
            // one of the pieces unchanged.
            val inIndex = source.indexOf("'\$lorvemex_in'")
            if (inIndex == -1) {
                return Result.Failure(Error.ScanningScriptTemplateFillNoIN)
            }
            val swIndex = source.indexOf("'\$lorvemex_sw'")
            if (swIndex == -1) {
                return Result.Failure(Error.ScanningScriptTemplateFillNoSW)
            }
            // Both placeholders are 14 characters long
            val inEnd = inIndex + 14
            // For example, with inIndex 10 and swIndex 40, the pieces are [0, 10), [24, 40) and
            // [54, end).
            val swEnd = swIndex + 14
            // If the two placeholders share characters, the end of the first one passes the start
            // of the second, and the method returns an index error instead of cutting.
            return if (inIndex < swIndex) {
                // A shared quote, as in "'$lorvemex_in'$lorvemex_sw'", puts swIndex at inIndex +
                // 13, below inEnd, so overlapping placeholders are rejected instead of being
                // sliced.
                if (inEnd <= swIndex) {
                    ReportScript.Factory.create(
                        firstMarker,
                        secondMarker,
                        source.substring(0, inIndex),
                        source.substring(inEnd, swIndex),
                        source.substring(swEnd, length),
                        true
                    )
                } else {
                    Result.Failure(Error.ScanningScriptTemplateFillIndexes(inIndex, inEnd, swIndex, swEnd))
                }
            } else if (inIndex > swIndex) {
                // Mirror case: the sw placeholder comes first, so the middle piece runs from swEnd
                // to inIndex and false is passed.
                if (swEnd <= inIndex) {
                    ReportScript.Factory.create(
                        firstMarker,
                        secondMarker,
                        source.substring(0, swIndex),
                        source.substring(swEnd, inIndex),
                        source.substring(inEnd, length),
                        false
                    )
                } else {
                    Result.Failure(Error.ScanningScriptTemplateFillIndexes(inIndex, inEnd, swIndex, swEnd))
                }
            } else {
                Result.Failure(Error.ScanningScriptTemplateFillIndexes(inIndex, inEnd, swIndex, swEnd))
            }
        }

        // Finds the ad type of a web view by reflection. Only views whose class name starts with
        // one of the two package prefixes below are inspected, and other views give Success(null).
        // Every String-typed field declared on that class is made accessible and read. Exactly one
        // non-empty value is the ad type. No value or several values is a failure, wrapped in
        // DetectionObservingGetAdType.
        private fun detectAdType(view: WebView): Result<String?, Error> {
            val observedRuntimeClass = view.javaClass
            // canonicalName is null for anonymous and local classes, and the name None is used
            // instead.
            val observedRuntimeClassName = observedRuntimeClass.canonicalName ?: "None"
            val adClazz = Runtime.ClassType(observedRuntimeClassName, observedRuntimeClass)
            val ad = Runtime.Instance(adClazz, view)
            val name = ad.classRef.name
            val admobAdBaseResult: Result<Runtime.Instance, Unit> =
                if (name.startsWith("com.google.android.gms.ads")
                    || name.startsWith("com.google.android.gms.internal.ads")
                ) {
                    Result.Success(ad)
                } else {
                    Result.Failure(Unit)
                }
            return when (admobAdBaseResult) {
                is Result.Failure -> Result.Success(null)
                is Result.Success -> {
                    val admobAdBase = admobAdBaseResult.value
                    val stringClazz = String::class.java
                    val admobAdBaseClazz = admobAdBase.classRef // type reference
                    val fieldsResult: Result<Array<Field>, Error> = try {
                        // declaredFields lists only the fields declared on this class itself, not
                        // inherited ones.
                        Result.Success(admobAdBaseClazz.platformClass.declaredFields)
                    } catch (t: Throwable) {
                        Result.Failure(
                            Error.RuntimeClassFieldsException(admobAdBaseClazz.description(), t.localizedMessage ?: "None")
                        )
                    }
                    val matchingFields = mutableListOf<Runtime.FieldRef>()
                    val error: Error? = when (fieldsResult) {
                        is Result.Failure -> fieldsResult.error
                        is Result.Success -> {
                            val fields: Array<Field> = fieldsResult.value
                            var internalError: Error? = null
                            for (field in fields) {
                                val fieldClazzName = field.type.canonicalName ?: "None"
                                val fieldClazz = Runtime.ClassType(fieldClazzName, field.type)
                                // The first field that cannot be made accessible ends the loop,
                                // and the whole lookup fails with that error.
                                if (!field.isAccessible) {
                                    try {
                                        field.isAccessible = true
                                    } catch (t: Throwable) {
                                        internalError = Error.RuntimeClassFieldNameSetAccessibleException(
                                            admobAdBaseClazz.description(), admobAdBaseClazz.name, field.toString(), t.localizedMessage ?: "None")
                                        break
                                    }
                                }
                                val declaredClassField = Runtime.FieldRef(admobAdBaseClazz, admobAdBaseClazz.name, field, fieldClazz)
                                // String is final, so this test keeps exactly the fields whose
                                // declared type is String.
                                if (stringClazz.isAssignableFrom(declaredClassField.type.platformClass)) matchingFields.add(declaredClassField)
                            }
                            internalError
                        }
                    }
                    val valuesResult: Result<Array<String>, Error> =
                        if (null != error) Result.Failure(error)
                        else {
                            // Every slot starts empty. A field holding null or an empty string
                            // leaves its slot empty and is not counted below.
                            val values = Array(matchingFields.size) { "" }
                            var valueError: Error? = null
                            for ((idx, matchingField) in matchingFields.withIndex()) {
                                if (!matchingField.owner.platformClass.isAssignableFrom(admobAdBaseClazz.platformClass)) {
                                    valueError = Error.RuntimeFieldGetInstanceBelongsToUnexpectedClass(
                                        admobAdBase.description(), matchingField.description(), stringClazz.toString())
                                    break
                                }
                                val value = try {
                                    matchingField.field.get(admobAdBase.platformInstance)
                                } catch (t: Throwable) {
                                    valueError = Error.RuntimeFieldGetException(
                                        admobAdBase.description(), matchingField.description(), t.localizedMessage ?: "None")
                                    break
                                }
                                // A String field holding a non-String value stops the scan with an
                                // error that includes the value and its class.
                                if (value != null && value !is String) {
                                    valueError = Error.RuntimeFieldGetValueHasUnexpectedType(
                                        admobAdBase.description(),
                                        matchingField.description(),
                                        value.javaClass.toString(),
                                        value.toString(),
                                        stringClazz.toString()
                                    )
                                    break
                                }
                                if (value is String && value.isNotEmpty()) {
                                    values[idx] = value
                                }
                            }
                            if (valueError == null) Result.Success(values) else Result.Failure(valueError)
                        }
                    val adTypeResult: Result<String, Error> = when (valuesResult) {
                        is Result.Failure -> Result.Failure(valuesResult.error)
                        is Result.Success -> {
                            val values = valuesResult.value
                            val nonEmptyValues = values.filter { it.isNotEmpty() }
                            // For example, fields holding "", "banner" and "" give banner. Fields
                            // holding "a" and "b" fail, and every value is attached to the error.
                            when (nonEmptyValues.size) {
                                0 -> Result.Failure(Error.DetectionObservingGetAdTypeNoNonEmptyValues)
                                1 -> Result.Success(nonEmptyValues[0])
                                else -> Result.Failure(Error.DetectionObservingGetAdTypeMultipleNonEmptyValues(values))
                            }
                        }
                    }
                    when (adTypeResult) {
                        is Result.Success -> Result.Success(adTypeResult.value)
                        is Result.Failure -> Result.Failure(Error.DetectionObservingGetAdType(adTypeResult.error))
                    }
                }
            }
        }

        // A null type never matches. A type in the AdTypes set lets reportDetection skip the
        // placement lookup.
        fun isObservedDetection(type: String?): Boolean = type?.let { DetectionObserving.AdTypes.adTypes.contains(it) } ?: false


        /**
         * Creates the Lorvemex instance and loads its configuration.
         * If an instance already exists or the configuration cannot be created, [callback] gets the error.
         */
        internal fun start(settings: Settings, callback: ResultCallback<Lorvemex>) {
            // The init chain hands results on as Result<*, *> (handleGetConfigResult, unwrapPairResult).
            @Suppress("UNCHECKED_CAST")
            val function = callback as (Result<*, *>, ProtectionConfig?) -> Unit
            // Called from the config download of the new instance, and routes that result together
            // with the cast callback into handleGetConfigResult.
            val onGetConfigResult: (Lorvemex, ProtectionConfig.ConfigBundle, Environment, Result<*, *>) -> Unit = { lorvemex, cfg, env, result ->
                handleGetConfigResult(
                    function,
                    lorvemex,
                    cfg,
                    env,
                    result
                )
            }
            // The pair holds an early error and the config to report it with. null means an
            // instance was created and its config download has begun.
            val error: Pair<Error, ProtectionConfig?>? = companionLock.withLock {
                // Both slots are read in one instanceLock section, so they are seen together.
                val (existing, starting) = instanceLock.withLock { Pair(instance, pendingInstance) }
                when {
                    // The error is paired with the existing instance's base config, read under
                    // that instance's own lock.
                    existing != null -> existing.stateLock.withLock { Pair(Error.LorvemexAlreadyInitialized, existing.config.baseConfig) }
                    // An instance that is still loading its config is already registered, so a
                    // second start call made meanwhile fails with LorvemexRepeatedInitialization.
                    starting != null -> starting.stateLock.withLock { Pair(Error.LorvemexRepeatedInitialization, starting.config.baseConfig) }
                    else -> {
                        // This settings-only config, with no remote part, is what the first
                        // download is made with. It is also what failures are reported against
                        // until a downloaded config has been applied.
                        val protectionConfig = ProtectionConfig.fromSettings(
                            settings,
                            null,
                            instanceId,
                            inAppEnableRandom, inAppInitSamplingRandom, inAppUpdateSamplingRandom, inAppDetectionObservingRandom
                        )
                        // If the ConfigFactory fails, start ends before any instance exists, and
                        // callback gets the error with the settings-only config.
                        when (val configFactory = ConfigFactory.create()) {
                            is Result.Failure -> Pair(configFactory.error, protectionConfig)
                            is Result.Success -> {
                                val configBundle = protectionConfig.buildConfigBundle(configFactory.value.config)
                                val lorvemex = Lorvemex(settings, configBundle, configFactory.value)
                                // Registered as pending before loadConfig starts, so a concurrent
                                // start already sees it.
                                instanceLock.withLock { pendingInstance = lorvemex }

                                val environment = Environment.getInstance()
                                Log.d("LorvemexSDK",
                                    "Environment: sdkVersionString <6.1.4>, " +
                                    "android.manufacturer <${environment.android.manufacturer}>, " +
                                    "android.model <${environment.android.model}>, " +
                                    "android.versionCodename <${environment.android.versionCodename}>, " +
                                    "android.versionIncremental <${environment.android.versionIncremental}>, " +
                                    "android.versionSDKInt <${environment.android.versionSDKInt}>, " +
                                    "android.versionRelease <${environment.android.versionRelease}>, " +
                                    "android.utsSysname <${environment.android.utsSysname}>, " +
                                    "android.utsMachine <${environment.android.utsMachine}>, " +
                                    "android.utsRelease <${environment.android.utsRelease}>, " +
                                    "android.utsVersion <${environment.android.utsVersion}>"
                                )

                                // Logs the per-process configRandom value next to the environment
                                // details.
                                Log.d("LorvemexSDK", "Additional Configs Random: <$configRandom>")
                                // The download runs on the serial executor, so start returns
                                // before any config has been applied.
                                lorvemex.loadConfig(protectionConfig) {
                                    forwardGetConfigResult(onGetConfigResult, lorvemex, configBundle, environment, it)
                                }
                                // Returns from the inline withLock lambda, which makes error null.
                                return@withLock null
                            }
                        }
                    }
                }
            }
            // callback runs after companionLock has been released.
            error?.let { (error, config) -> callback.invoke(Result.Failure(error), config) }
        }


        /**
         * Publishes a started instance once its first config has been applied: the pending
         * instance becomes the instance. Called while holding instanceLock.
         */
        internal fun applyUpdate(lorvemex: Lorvemex) {
            // Identity check. Only the instance that is currently pending is promoted. A call for
            // any other instance leaves both slots unchanged.
            if (pendingInstance === lorvemex) {
                pendingInstance = null
                instance = lorvemex
            }
        }

        /**
         * Fails with LorvemexNotInitialized while no shared instance has been published.
         */
        internal fun processNativeAd(ad: NativeAd, callback: ResultCallback<Boolean>) {
            // Read under instanceLock and then used outside it, so the config below belongs to
            // whichever instance was published at that moment.
            val lorvemex = instanceLock.withLock { instance }
            if (lorvemex == null) {
                callback.invoke(Result.Failure(Error.LorvemexNotInitialized), null)
                return
            }
            // The config captured here is the one paired with the eventual result, even if a
            // refresh replaces it in the meantime.
            val protectionConfig = lorvemex.stateLock.withLock {
                lorvemex.config.baseConfig
            }
            submitNativeAdData(lorvemex, ad) { forwardResult(callback, protectionConfig, it) }
        }





        // Builds the config URL from the config server plus the segments propertyId, sdk,
        // buildNumber and appconfig.json. For example, a server path /c with property p and build
        // 7 gives /c/p/sdk/7/appconfig.json. appendPath encodes each segment, so a property id
        // that contains a slash stays a single segment.
        internal fun fetchAppConfig(protectionConfig: ProtectionConfig, completion: (Result<ConfigResolver.ResolvedConfig, Error>) -> Unit) {
            val url: URL = protectionConfig.configServer
            // null makes onConfigDownloaded draw a fresh sampling value for each download.
            val samplingValue: Double? = null
            // Falls back to the metrics server URL when the built URL is malformed.
            val appConfigUrl = Uri.parse(url.toString())
                .buildUpon()
                .appendPath(protectionConfig.propertyId.value)
                .appendPath("sdk")
                .appendPath(buildInfo.buildNumber)
                .appendPath("appconfig.json")
                .build()
                .toString()
                .let { try { URL(it) } catch (e: MalformedURLException) { url } }
            // onConfigDownloaded runs from the main handler post in downloadData and reports
            // against protectionConfig.
            fetchUrlAsync(appConfigUrl) { onConfigDownloaded(protectionConfig, completion, samplingValue, appConfigUrl, it) }
        }

        // The URL is built with configUrlFormat, the same way applyConfig builds it when comparing
        // the old and new script URLs.
        internal fun fetchScanningScript(protectionConfig: ProtectionConfig, completion: (Result<ScanningScript, Error>) -> Unit) {
            val url = protectionConfig.buildScanningScriptUrl(configUrlFormat)
            fetchUrlAsync(url) { onScanningScriptDownloaded(protectionConfig, completion, url, it) }
        }


        // Submits to the single download thread, so downloads queue in call order.
        fun fetchUrlAsync(url: URL, completion: (Result<ByteArray, Error>) -> Unit) {
            executorLock.withLock { serialExecutor }.execute {
                downloadData(completion, url)
            }
        }



        // Uploads run on the two-thread worker pool, and completion is posted back to the main
        // handler by uploadPayload.
        fun postBytesAsync(url: URL, bytes: ByteArray, completion: (Result<Unit, Error>) -> Unit) {
            workerExecutor.execute {
                uploadPayload(completion, url, bytes)
            }
        }





        // Serializes a Werror into a JSON record, base64-encodes it and posts it to the error
        // reporting server on the worker pool. An encoding failure is only logged. Upload outcomes
        // reach onErrorReportUploaded on the main thread.
        internal fun sendErrorReport(werror: Werror, protectionConfig: ProtectionConfig) {
            val encoded = Parser.encode(werror) {
                JsonValue.Record(buildMap {
                    put("label", JsonValue.String(it.label))
                    put("src", JsonValue.String(it.src))
                    put("message", it.message)
                    put("property_id", JsonValue.String(it.propertyId.value))
                    put("uh", JsonValue.String(it.prefixedTPId))
                    // Sent as a JSON number built from the id's Double value.
                    put("debug_id_inapp", JsonValue.Number(it.debugIdInApp.toDouble()))
                    // debug_id_inwebview is left out entirely when debugIdInWebview is null, rather than sent
                    // as null.
                    it.debugIdInWebview?.let { id -> put("debug_id_inwebview", JsonValue.Number(id.toDouble())) }
                })
            }
            when (encoded) {
                is Result.Failure -> Log.e("LorvemexSDK",
                    "Error Report failed: " +
                    "report <${werror.toString()}>, " +
                    "error <${(encoded.error).localizedMessage}>")
                is Result.Success -> {
                    val reportData = encoded.value
                    when (val base64 = Parser.encodeBase64(reportData)) {
                        is Result.Failure -> Log.e("LorvemexSDK",
                            "Error Report failed: " +
                            "report <${reportData.toString()}>, " +
                            "error <${(base64.error).localizedMessage}>")
                        is Result.Success -> postBytesAsync(protectionConfig.errorReportingServer, base64.value) {
                            onErrorReportUploaded(reportData, it)
                        }
                    }
                }
            }
        }


        fun logError(error: Error) {
            Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
        }
    }

    /**
     * Runs one second after a scan result, from the main handler. It removes the view from
     * pendingViews, and any throwable is reported instead of thrown onto the main thread.
     */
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
        // The reporting step reads the current base config, and its own failures are ignored.
        if (error != null) {
            // Errors are logged and sent as a Werror; failures while reporting are ignored.
            try {
                val baseConfig = stateLock.withLock { config.baseConfig }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                val werror = Werror.fromError(error, baseConfig, instanceId)
                if (werror != null) {
                    sendErrorReport(werror, baseConfig)
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * The callback is reached on both paths. A failure is reported first, and the callback then
     * gets DetectionObserving.Event.empty() paired with the view, on the main thread.
     */
    private fun onDetectionEvent(
        view: WebView,
        callback: DetectionObservingCallback,
        detectionEventResult: Result<DetectionObserving.Event, Error>,
    ) {
        if (detectionEventResult is Result.Failure) {
            try {
                val error = detectionEventResult.error
                val baseConfig = stateLock.withLock { config.baseConfig }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                val werror = Werror.fromError(error, baseConfig, instanceId)
                if (werror != null) {
                    sendErrorReport(werror, baseConfig)
                }
            } catch (_: Throwable) {
            }
        }

        // Starts out empty and is replaced only by a decoded event, so a failure never passes a
        // null event.
        var detectionEvent = DetectionObserving.Event.empty()
        if (detectionEventResult is Result.Success) {
            detectionEvent = detectionEventResult.value
        }

        SdkUtils.postToMainThread { callback.call(Pair(view, detectionEvent)) }
    }

    /**
     * Success needs no action. Only failures are logged and uploaded against the current base
     * config.
     */
    private fun onWebViewResolved(resolveResult: Result<*, Error>) {
        if (resolveResult is Result.Failure) {
            try {
                val error = resolveResult.error
                val baseConfig = stateLock.withLock { config.baseConfig }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                val werror = Werror.fromError(error, baseConfig, instanceId)
                if (werror != null) {
                    sendErrorReport(werror, baseConfig)
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Final step of reportAd. With a resolved script and web view, it claims the view in
     * registeredSlots and posts a ReportTask to the main thread, and ReportResultHandler then
     * answers followup. Lookup failures, a missing view, a second report for the same view, or a
     * throw go straight to followup.
     */
    private fun onReportAdFetched(
        report: AdReporter.Report,
        followup: (Result<Unit, Error>) -> Unit,
        lock: ReentrantLock,
        webViewFetchResult: Result<Pair<ReportScript, WebView?>, Error>,
    ) {
        val failure: Result<Unit, Error>? = try {
            when (webViewFetchResult) {
                is Result.Failure -> Result.Failure(webViewFetchResult.error)
                is Result.Success -> {
                    val (scanResult, webView) = webViewFetchResult.value
                    // A null web view means the lookup found no web view for the slot or
                    // placement. A view that is already in registeredSlots makes add return false,
                    // which rejects a concurrent report for it.
                    if (webView == null) {
                        Result.Failure(Error.ReportAdNoCorrespondingWebViewFound)
                    } else if (!lock.withLock { registeredSlots.add(webView) }) {
                        Result.Failure(Error.ReportAdAlreadyReporting)
                    } else {
                        val handler = ReportResultHandler(this, followup, lock, webView)
                        val immediateFailure = try {
                            val params = Ads.IssueReport.fromClientReport(
                                report,
                                Environment.getInstance().sdkVersion,
                                buildInfo.buildNumber,
                            )
                            SdkUtils.postToMainThread(ReportTask(this, handler, params, webView, scanResult))
                            null
                        } catch (e: Throwable) {
                            val unexpected = Error.Unexpected.fromThrowable(e)
                            try {
                                Log.e("LorvemexSDK", "Unexpected error $unexpected")
                            } catch (_: Throwable) {
                            }
                            Result.Failure(unexpected)
                        }
                        // If building the parameters or posting throws, the failure is given to
                        // the handler, not to followup directly.
                        if (immediateFailure != null) {
                            handler.invoke(immediateFailure)
                        }
                        // null here means followup is left to the handler.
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
        if (failure != null) {
            followup(failure)
        }
    }

    /**
     * Turns a resolved remote config into a full bundle: the settings, the remote values and the
     * same per-process randoms, plus the web-view part from bridgeNames. Failures are reported
     * against the config in use and still passed on to followup.
     */
    private fun onConfigFetched(
        followup: (Result<ProtectionConfig.ConfigBundle, Error>) -> Unit,
        getConfigCDNResult: Result<ConfigResolver.ResolvedConfig, Error>,
    ) {
        val configResult: Result<ProtectionConfig.ConfigBundle, Error> = try {
            when (getConfigCDNResult) {
                is Result.Success -> {
                    val remoteConfig = getConfigCDNResult.value
                    Result.Success(
                        ProtectionConfig.fromSettings(
                            settings,
                            remoteConfig,
                            instanceId,
                            inAppEnableRandom,
                            inAppInitSamplingRandom,
                            inAppUpdateSamplingRandom,
                            inAppDetectionObservingRandom,
                        ).buildConfigBundle(bridgeNames.config)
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
        // Reporting uses the config currently applied, not the one the failed download would have
        // produced.
        if (configResult is Result.Failure) {
            try {
                val error = configResult.error
                val baseConfig = stateLock.withLock { config.baseConfig }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                val werror = Werror.fromError(error, baseConfig, instanceId)
                if (werror != null) {
                    sendErrorReport(werror, baseConfig)
                }
            } catch (_: Throwable) {
            }
        }
        followup(configResult)
    }

    /**
     * The clear and set functions below are the hooks given to HooksResultAggregator. Each changes
     * state only on Success and leaves it unchanged on Failure, and each takes stateLock.
     */
    private fun clearInstallation(message: Result<*, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                installation = null
            }
        }
    }

    private fun setInstallation(message: Result<WebViewHolder, *>) {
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

    private fun clearObserver(message: Result<*, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                observer = null
            }
        }
    }

    private fun setObserver(message: Result<ReportScript, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                observer = message.value
            }
        }
    }

    private fun cancelScheduledTask(message: Result<*, *>) {
        stateLock.withLock {
            if (message is Result.Success) {
                // cancel(false) lets a refreshState run that is already in progress finish, and no
                // later runs start.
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
     * Folds the aggregator's list of errors into one Error.Update, or Success when no error was
     * collected.
     */
    private fun onUpdateResult(completion: (Result<Unit, Error>) -> Unit, result: Result<*, List<Error>>) {
        completion(
            when (result) {
                is Result.Success -> Result.Success(Unit)
                is Result.Failure -> Result.Failure(Error.Update.fromList(result.error))
            }
        )
    }

    /**
     * Download step of the script path in applyConfig. The template result is always recorded. It
     * is compiled only when detectionEnabled, which carries the recompile flag. finishOne releases
     * the pending count that was raised before the download.
     */
    private fun onScanningScriptFetched(
        hooks: HooksResultAggregator,
        detectionEnabled: Boolean,
        configBundle: ProtectionConfig.ConfigBundle,
        bridge: ConfigHolder,
        getScanningScriptResult: Result<ScanningScript, Error>,
    ) {
        // Recorded first, so the template is stored or the error counted whatever happens during
        // compilation.
        hooks.reportDownloadTemplate(getScanningScriptResult)
        val precompileResult = if (detectionEnabled) {
            try {
                when (getScanningScriptResult) {
                    is Result.Success -> fillScanningScript(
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
        // When no compile was asked for, nothing is reported for the precompile step.
        precompileResult?.let(hooks::reportPrecompileScript)
        hooks.finishOne()
    }

    /**
     * Binds the slot view to placementId through resolveTarget. A found web view needs no further
     * action, and only lookup failures are reported.
     */
    internal fun matchMarkedSlot(marked: SlotMatching.Marked, placementId: String) {
        when (marked) {
            is SlotMatching.Marked.SlotView -> {
                val slotView = marked.slotView
                resolveTarget(
                    SlotMatching.SlotRegistry.ErrorTarget.SlotViewTarget(slotView, placementId)
                ) { result -> onWebViewResolved(result) }
            }
        }
    }

    internal fun createAdTarget(
        scriptId: String?,
        willScanOnViewability: Boolean,
        baseConfig: ProtectionConfig,
    ): Result<HtmlInjectionResult, Error> {
        // Disabled checks come first: the whole exchange being off reports LorvemexDisabled even
        // when in-app is also off. Otherwise the result is always Success, and its parts carry
        // separate outcomes.
        val result: Result<HtmlInjectionResult, Error> =
            if (!baseConfig.isSampled) {
                Result.Failure(Error.LorvemexDisabled)
            } else if (!baseConfig.isCrashLimited) {
                Result.Failure(Error.IntegrationDisabled)
            } else {
                // A fresh draw for each call, unlike the per-process randoms. For example, with a
                // viewabilityThreshold of 0.3, a draw of 0.25 samples the ad and a draw of 0.4
                // does not.
                val random = Random().nextDouble()
                val isSampled: Boolean
                val isScanningEnabled: Boolean
                if (willScanOnViewability) {
                    isSampled = random < baseConfig.viewabilityThreshold
                    isScanningEnabled = baseConfig.isScanningLimited
                } else {
                    isSampled = random < baseConfig.samplingThreshold
                    isScanningEnabled = baseConfig.isTimeoutEnabled
                }

                // The SdkConfig exists only for sampled ads. Scanning below is decided on its own,
                // so an ad may be scanned without being sampled, or the other way round.
                val sdkConfig = if (isSampled) {
                    SdkConfig(
                        scriptId,
                        willScanOnViewability,
                        configRandom,
                        baseConfig.binaryTypes,
                        Environment.getInstance(),
                    )
                } else {
                    null
                }

                val scanningResult: Result<HtmlKey, Error> =
                    if (isScanningEnabled) {
                        val memoryUsage = Runtime.memoryUsage(AppContextHolder.getContext())
                        val virtualMemory = memoryUsage.virtualMemory
                        val deviceMemory = memoryUsage.deviceMemory

                        // ThresholdLimitDefaults means no limit. A NumberValue limit of 512 is
                        // reached by a reading of 512 or more, and a missing reading never counts
                        // as reaching it.
                        val virtualMemoryExceeded = when (val limit = baseConfig.virtualMemoryThreshold) {
                            Limit.ThresholdLimitDefaults -> false
                            is Limit.NumberValue -> virtualMemory != null && virtualMemory >= limit.number
                        }
                        val deviceMemoryExceeded = when (val limit = baseConfig.deviceMemoryThreshold) {
                            Limit.ThresholdLimitDefaults -> false
                            is Limit.NumberValue -> deviceMemory != null && deviceMemory >= limit.number
                        }

                        if (!virtualMemoryExceeded && !deviceMemoryExceeded) {
                            // Targets are only filtered when not scanning on viewability
                            val isTargetAllowed = if (willScanOnViewability) {
                                true
                            } else {
                                val defaultAllowed: Boolean
                                val primary: EnvironmentFilter
                                val secondary: EnvironmentFilter
                                // Under INCLUDE_ALL_EXCLUDE_PROVIDED, an id is allowed unless it
                                // matches the exclude filter and not the include filter. Under
                                // EXCLUDE_ALL_INCLUDE_PROVIDED, it is allowed only when it matches
                                // the include filter and not the exclude filter.
                                when (baseConfig.environmentPolicy) {
                                    EnvironmentPolicy.INCLUDE_ALL_EXCLUDE_PROVIDED -> {
                                        defaultAllowed = true
                                        primary = baseConfig.environmentExclude
                                        secondary = baseConfig.environmentInclude
                                    }
                                    EnvironmentPolicy.EXCLUDE_ALL_INCLUDE_PROVIDED -> {
                                        defaultAllowed = false
                                        primary = baseConfig.environmentInclude
                                        secondary = baseConfig.environmentExclude
                                    }
                                }
                                if (primary.matches(scriptId) && !secondary.matches(scriptId)) {
                                    !defaultAllowed
                                } else {
                                    defaultAllowed
                                }
                            }

                            if (isTargetAllowed) {
                                // The observer is read under stateLock, and the compiled script is
                                // taken from that one reading.
                                val currentObserver = stateLock.withLock { observer }
                                val scanningConfigResult: Result<TextValue, Error.ScanningNotAvailableUponIntegration> =
                                    if (currentObserver == null) {
                                        Result.Failure(Error.ScanningNotAvailableUponIntegration)
                                    } else {
                                        Result.Success(currentObserver.compiledScriptForWebViewToMonitor)
                                    }

                                when (scanningConfigResult) {
                                    is Result.Success ->
                                        Result.Success(HtmlKey(scanningConfigResult.value.text))
                                    is Result.Failure ->
                                        Result.Failure(
                                            Error.ScanningScriptIntegration.fromError(scanningConfigResult.error)
                                        )
                                }
                            } else {
                                Result.Failure(Error.ScanningTargetExcluded)
                            }
                        } else {
                            Result.Failure(
                                Error.ScanningDisabledDueToMemoryThreshold.fromMemoryUsage(deviceMemory, virtualMemory)
                            )
                        }
                    } else {
                        Result.Failure(Error.ScanningDisabled)
                    }

                // Reached whenever the global checks pass, even if both parts failed. Callers
                // check injector and htmlInjectionResult separately.
                Result.Success(HtmlInjectionResult(sdkConfig, scanningResult))
            }
        return result
    }

    /**
     * Decides whether a web view needs a placement scan. With willBeReScanned, the view is
     * registered and a scan is always posted. Otherwise a scan is posted only when the view is not
     * yet registered. When slot matching is disabled, nothing is scanned.
     */
    internal fun checkSlotMatching(view: WebView, willBeReScanned: Boolean, callback: ((String?) -> Unit)?) {
        val baseConfig = stateLock.withLock { config.baseConfig }
        val registry = slotMatching
        val result: Result<Boolean, Error> = when (baseConfig.slotMatching) {
            SlotMatching.Configuration.SlotMode.Disabled -> Result.Failure(Error.SlotMatchingDisabled)
            SlotMatching.Configuration.SlotMode.MatchingWithHeuristics ->
                registry.lock.withLock {
                    if (willBeReScanned) {
                        registerWebView(view)
                        Result.Success(false)
                    } else {
                        val webViews = registry.registeredWebViews
                        val registered = webViews.lock.withLock {
                            // The registry holds the view weakly. get() returns null once the view
                            // has been collected, which counts as not registered.
                            val found = webViews.entries[WeakViewKey(view)]?.view?.get()
                            webViews.removeStaleEntries()
                            found
                        }
                        Result.Success(registered != null)
                    }
                }
        }

        if (result is Result.Success) {
            if (!result.value) {
                // scanWebView runs on the main thread, where notifyPlacement reads window ids and
                // walks parents.
                SdkUtils.postToMainThread { scanWebView(this, view, callback) }
            }
        }
    }

    /**
     * Marks the web view as registered, so checkSlotMatching scans it only once unless it is
     * re-scanned. Called while holding the registry lock.
     */
    private fun registerWebView(view: WebView) {
        val webViews = slotMatching.registeredWebViews
        webViews.lock.withLock {
            webViews.entries[WeakViewKey(view)] = WeakViewRef(view)
            // Stale entries are pruned on this write, as they are on every access to these weak
            // maps.
            webViews.removeStaleEntries()
        }
    }

    /**
     * Maps a target to a web view. SlotViewTarget binds the placement and, if a web view is
     * linked, hands the parked listeners the id. WebViewTarget and PlacementWebViewTarget look up
     * a linked web view through viewToWebView. When no web view is linked yet, resolveWebView
     * searches the slot view on the main thread.
     */
    internal fun resolveTarget(
        target: SlotMatching.SlotRegistry.ErrorTarget,
        callback: (Result<WebView?, Error>) -> Unit,
    ) {
        val baseConfig = stateLock.withLock { config.baseConfig }
        val adTarget: AdTarget = when (baseConfig.slotMatching) {
            SlotMatching.Configuration.SlotMode.Disabled -> AdTarget.ErrorTarget(Error.SlotMatchingDisabled)
            SlotMatching.Configuration.SlotMode.MatchingWithHeuristics -> {
                val registry = slotMatching
                registry.lock.withLock {
                    when (target) {
                        is SlotMatching.SlotRegistry.ErrorTarget.SlotViewTarget -> {
                            val slotView = target.slotView
                            val placementId = target.placementId
                            // Bound before the lookup, so a later notifyPlacement or findWebView
                            // for this slot finds the placement.
                            bindPlacement(slotView, placementId)
                            val webViews = registry.viewToWebView
                            val webView = webViews.lock.withLock {
                                val found = webViews.entries[WeakViewKey(slotView)]?.view?.get()
                                webViews.removeStaleEntries()
                                found
                            }
                            if (webView == null) {
                                AdTarget.SlotViewTarget(slotView)
                            } else {
                                // Removed from the map, so each list of parked listeners is
                                // notified only once.
                                val listeners = slotMatching.listenersByWebView.remove(webView)
                                AdTarget.PlacementWebViewTarget(webView, listeners, placementId)
                            }
                        }
                        is SlotMatching.SlotRegistry.ErrorTarget.WebViewTarget -> {
                            // For marked-slot reports this is the slot view, so it is looked up as
                            // a root in viewToWebView.
                            val slotView = target.webView
                            val webViews = registry.viewToWebView
                            val webView = webViews.lock.withLock {
                                val found = webViews.entries[WeakViewKey(slotView)]?.view?.get()
                                webViews.removeStaleEntries()
                                found
                            }
                            if (webView != null) {
                                AdTarget.WebViewTarget(webView)
                            } else {
                                AdTarget.SlotViewTarget(slotView)
                            }
                        }
                        is SlotMatching.SlotRegistry.ErrorTarget.PlacementWebViewTarget -> {
                            val placementId = target.placementId
                            val views = registry.placementToView
                            val slotView = views.lock.withLock {
                                val found = views.entries[placementId]?.view?.get()
                                views.removeStaleEntries()
                                found
                            }
                            // An unknown placement, or one whose slot view has been collected,
                            // fails with SlotNotMatchesGivenPlacementId.
                            if (slotView == null) {
                                AdTarget.ErrorTarget(
                                    Error.SlotNotMatchesGivenPlacementId.fromPlacementId(placementId)
                                )
                            } else {
                                val webViews = registry.viewToWebView
                                val webView = webViews.lock.withLock {
                                    val found = webViews.entries[WeakViewKey(slotView)]?.view?.get()
                                    webViews.removeStaleEntries()
                                    found
                                }
                                if (webView == null) {
                                    AdTarget.SlotViewTarget(slotView)
                                } else {
                                    AdTarget.WebViewTarget(webView)
                                }
                            }
                        }
                    }
                }
            }
        }

        // A null result means the callback will come later, from resolveWebView on the main thread.
        // Every other outcome calls back on the caller's thread.
        val result: Result<WebView?, Error>? = when (adTarget) {
            is AdTarget.SlotViewTarget -> {
                // No linked web view yet. The slot's children are searched later on the main
                // thread, and that search also links what it finds.
                val slotView = adTarget.view
                SdkUtils.postToMainThread { resolveWebView(this, callback, slotView) }
                null
            }
            is AdTarget.WebViewTarget -> {
                Result.Success(adTarget.webView)
            }
            is AdTarget.PlacementWebViewTarget -> {
                val webView = adTarget.webView
                val listeners = adTarget.listeners
                val providedPlacementId = adTarget.providedPlacementId
                // Parked listeners are called on the main thread, separately from callback, which
                // runs here on the caller's thread.
                if (listeners != null) {
                    SdkUtils.postToMainThread { notifyListeners(listeners, providedPlacementId) }
                }
                Result.Success(webView)
            }
            is AdTarget.ErrorTarget -> {
                Result.Failure(adTarget.error)
            }
        }

        result?.let {
            callback(it)
        }
    }

    /**
     * Finds the placement of a web view by walking up from it to the nearest ancestor registered
     * in viewToPlacement within the same window. It then links the two and hands the id to
     * listeners parked for this web view and to completion. Collected slot views are skipped, and
     * completion gets null when nothing matches.
     */
    private fun notifyPlacement(view: WebView, completion: ((placementId: String?) -> Unit)?) {
        val slots = slotMatching.lock.withLock {
            val viewToPlacement = slotMatching.viewToPlacement
            // A copy of the live entries taken under the locks, so the walk below runs without
            // holding them.
            val liveSlots = LinkedHashMap<View, String>()
            viewToPlacement.lock.withLock {
                for (entry in viewToPlacement.entries.entries) {
                    val slotView = entry.key.viewRef.get()
                    if (slotView != null) {
                        liveSlots[slotView] = entry.value
                    }
                }
            }
            liveSlots
        }

        val containingPlacement = if (slots.isEmpty()) {
            null
        } else {
            val windowId = view.getWindowId()
            // A slot in another window cannot contain this view. For example, a slot in a dialog
            // is ignored for a web view in the activity.
            val inWindowSlots = slots.filterKeys {
                it.getWindowId() == windowId
            }

            if (inWindowSlots.isEmpty()) {
                null
            } else {
                // Walk up from the web view to the nearest ancestor that carries a placement.
                var parent: View? = view
                while (parent != null) {
                    val v = inWindowSlots[parent]
                    if (v != null) break
                    // The cast gives null at the view root, whose parent is not a View, so the
                    // walk ends with parent null.
                    parent = parent.getParent() as? View
                }
                parent
            }
        }

        // The lock is taken again for the writes. The map may have changed since the copy, so the
        // placement is looked up again.
        val match = slotMatching.lock.withLock {
            if (containingPlacement != null) {
                linkViews(view, containingPlacement)
                val viewToPlacement = slotMatching.viewToPlacement
                val placementId = viewToPlacement.lock.withLock {
                    val found = viewToPlacement.entries[WeakViewKey(containingPlacement)]
                    viewToPlacement.removeStaleEntries()
                    found
                }
                if (placementId != null) {
                    placementId to slotMatching.listenersByWebView.remove(view)
                } else {
                    null
                }
            } else {
                null
            }
        }

        // Listeners and completion run on the main thread, after every lock has been released.
        if (match == null) {
            // With no match, only completion hears about it. Parked listeners stay in place until
            // scheduleSlotCheck expires them.
            if (completion != null) {
                SdkUtils.postToMainThread {
                    notifyWithoutMessage(completion)
                }
            }
        } else {
            val placementId = match.first
            val listeners = match.second
            SdkUtils.postToMainThread {
                notifyListenersAndCompletion(listeners, completion, placementId)
            }
        }
    }

    /**
     * Returns the only web view under root, or null when there is none or more than one. A found
     * view is linked to root. If root already has a placement, listeners parked for that web view
     * get the id on the main thread.
     */
    private fun findWebView(root: View): WebView? {
        // Breadth-first search; stops once a second web view makes the match ambiguous.
        val webViews = arrayListOf<WebView>()
        val children = mutableListOf(root)
        // The search stops at two. For a root holding three web views it ends after the second and
        // returns null.
        while (children.isNotEmpty() && webViews.size < 2) {
            val child = children.removeAt(0)
            if (child is WebView) {
                webViews += child
            } else if (child is ViewGroup) {
                // Appending the group's direct children puts them after the views already queued,
                // which keeps the search breadth-first.
                children += child.children
            }
        }

        val webView = if (webViews.size == 1) {
            webViews[0]
        } else {
            null
        }

        val match = slotMatching.lock.withLock {
            if (webView == null) {
                return@withLock null
            }
            linkViews(webView, root)

            val viewToPlacement = slotMatching.viewToPlacement
            val placement = viewToPlacement.lock.withLock {
                val found = viewToPlacement.entries[WeakViewKey(root)]
                viewToPlacement.removeStaleEntries()
                found
            }
            // Listeners are notified only when root has a placement and some are parked. Otherwise
            // the link alone is kept.
            return@withLock if (placement != null) {
                var listeners = slotMatching.listenersByWebView.remove(webView)
                if (listeners == null) {
                    null
                } else {
                    listeners to placement
                }
            } else {
                null
            }
        }

        if (match != null) {
            val listeners = match.first
            val placementId = match.second
            SdkUtils.postToMainThread {
                notifyListeners(listeners, placementId)
            }
        }

        return webView
    }

    /**
     * Writes both directions, so slot-to-placement and placement-to-slot lookups agree. A
     * placement reused for a new view replaces the old view in placementToView, while the old view
     * keeps its own entry in viewToPlacement.
     */
    private fun bindPlacement(view: View, placement: String) {
        val viewToPlacement = slotMatching.viewToPlacement
        viewToPlacement.lock.withLock {
            viewToPlacement.entries[WeakViewKey(view)] = placement
            viewToPlacement.removeStaleEntries()
        }
        val placementToView = slotMatching.placementToView
        placementToView.lock.withLock {
            placementToView.entries[placement] = WeakViewRef(view)
            placementToView.removeStaleEntries()
        }
    }

    /**
     * Records root and web view in both directions. The two maps are locked one after the other,
     * never together.
     */
    private fun linkViews(webView: WebView, root: View) {
        val viewToWebView = slotMatching.viewToWebView
        viewToWebView.lock.withLock {
            viewToWebView.entries[WeakViewKey(root)] = WeakViewRef(webView)
            viewToWebView.removeStaleEntries()
        }
        val webViewToView = slotMatching.webViewToView
        webViewToView.lock.withLock {
            webViewToView.entries[WeakViewKey(webView)] = WeakViewRef(root)
            webViewToView.removeStaleEntries()
        }
    }

    /**
     * Removes the web view's link and, if its root is still alive, the reverse entry for that
     * root.
     */
    private fun unlinkWebView(webView: WebView) {
        val webViewToView = slotMatching.webViewToView
        val root = webViewToView.lock.withLock {
            val removed = webViewToView.entries.remove(WeakViewKey(webView))?.view?.get()
            webViewToView.removeStaleEntries()
            removed
        }
        if (root != null) {
            val viewToWebView = slotMatching.viewToWebView
            viewToWebView.lock.withLock {
                viewToWebView.entries.remove(WeakViewKey(root))?.view?.get()
                viewToWebView.removeStaleEntries()
            }
        }
    }

    /**
     * Instance form of submitNativeAd. It needs no published instance, and a throw during setup
     * reaches the completion as Unexpected.
     */
    @LorvemexAPI
    fun submitNativeAd(nativeAd: NativeAd, completion: Completion<Result<Boolean, Error>>) {
        val handler = CompletionHandler(this, completion)
        try {
            submitNativeAdData(this, nativeAd, handler)
        } catch (t: Throwable) {
            val err = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $err")
            } catch (ignored: Throwable) {
            }
            handler(Result.Failure(err))
        }
    }

    /**
     * Fire-and-forget: the binding result is not returned. Only thrown errors are logged and
     * uploaded.
     */
    @LorvemexAPI
    fun mark(valueToMark: SlotMatching.Marked, withPlacementId: String) {
        var error: Error.Unexpected? = null
        try {
            matchMarkedSlot(valueToMark, withPlacementId)
        } catch (t: Throwable) {
            error = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (ignored: Throwable) {
            }
        }

        if (error != null) {
            // Any failure here is swallowed, including reading config before it is set, so mark
            // never throws.
            try {
                val baseConfig = stateLock.withLock {
                    config.baseConfig
                }
                val description = error.localizedMessage ?: "No description"
                Log.e("LorvemexSDK", "Error: <$description>")
                val werror = Werror.fromError(error, baseConfig, instanceId)
                if (werror != null) {
                    sendErrorReport(werror, baseConfig)
                }
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * The reportAd overloads differ only in the AdSource they build. reportAdFromSource does the
     * work, and CompletionHandler delivers the single outcome.
     */
    @LorvemexAPI
    fun reportAd(report: AdReporter.Report, webView: WebView, completion: Completion<Result<Unit, Error>>?) {
        val handler = CompletionHandler(this, completion)
        try {
            reportAdFromSource(report, AdSource.WebViewSource(webView), handler)
        } catch (t: Throwable) {
            val err = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $err")
            } catch (ignored: Throwable) {
            }

            handler(Result.Failure(err))
        }
    }

    /**
     * The marked-slot source needs the WithSlotMatching reporting mode and resolves the web view
     * linked to the slot.
     */
    @LorvemexAPI
    fun reportAd(report: AdReporter.Report, target: SlotMatching.Marked, completion: Completion<Result<Unit, Error>>?) {
        val handler = CompletionHandler(this, completion)
        try {
            reportAdFromSource(report, AdSource.MarkedSource(target), handler)
        } catch (t: Throwable) {
            val err = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $err")
            } catch (ignored: Throwable) {
            }

            handler(Result.Failure(err))
        }
    }

    /**
     * The placement source needs WithSlotMatching and finds the slot view that this id was bound
     * to through mark.
     */
    @LorvemexAPI
    fun reportAd(report: AdReporter.Report, placementId: String, completion: Completion<Result<Unit, Error>>?) {
        val handler = CompletionHandler(this, completion)
        try {
            reportAdFromSource(report, AdSource.PlacementSource(placementId), handler)
        } catch (t: Throwable) {
            val err = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $err")
            } catch (ignored: Throwable) {
            }

            handler(Result.Failure(err))
        }
    }

    /**
     * The native ad source works in either reporting mode. It builds a new scanning web view and
     * loads it on the main thread.
     */
    @LorvemexAPI
    fun reportAd(report: AdReporter.Report, nativeAd: NativeAd, completion: Completion<Result<Unit, Error>>?) {
        val handler = CompletionHandler(this, completion)
        try {
            reportAdFromSource(report, AdSource.NativeAdSource(nativeAd), handler)
        } catch (t: Throwable) {
            val err = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $err")
            } catch (ignored: Throwable) {
            }

            handler(Result.Failure(err))
        }
    }

    /**
     * Runs createAdTarget without viewability for this content and returns the content with the
     * scanning script injected. Sampling info is reported even when the injection part fails. A
     * failed injection is wrapped as HookW1, and a failed global check is returned unchanged.
     */
    fun resolveContent(
        webView: WebView,
        webViewContentString: String,
        wrapAroundPlacementId: String?
    ): Result<String, Error> {
        val baseConfig = stateLock.withLock {
            config.baseConfig
        }
        val result = createAdTarget(
            wrapAroundPlacementId, false, baseConfig
        )
        return when (result) {
            is Result.Success -> {
                val out = result.value
                out.injector?.let {
                    sendEnvironmentConfig(it, baseConfig)
                }
                when (val injection = out.htmlInjectionResult) {
                    is Result.Success -> {
                        Result.Success(
                            prepareWebView(
                                webView,
                                injection.value,
                                webViewContentString
                            ).value
                        )
                    }
                    is Result.Failure -> Result.Failure(
                        Error.HookW1.fromError(injection.error)
                    )
                }
            }
            is Result.Failure -> Result.Failure(result.error)
        }
    }

    /**
     * Fails any pending one-off scan for this view with the render-process-gone error, visibility
     * true and no threshold.
     */
    fun releaseWebView(webView: WebView) {
        cancelOneOffScan(webView, true, null)
    }

    /**
     * Accepts an error report posted from page script. The payload is decoded from base64, parsed
     * as WerrorInWebView, and its debugIdInApp must equal instanceId. Only accepted reports are
     * uploaded. Rejected ones are returned to the caller as an Error and not uploaded.
     */
    fun submitWerror(webView: WebView, payload: String): Error? {
        val baseConfig = stateLock.withLock { config.baseConfig }

        val bytes: Result<ByteArray, Error> = when (val decoded = Parser.decodeBase64(payload)) {
            is Result.Success -> Result.Success(decoded.value)
            is Result.Failure -> Result.Failure(Error.WerrorSubmissionFailed.create(payload, decoded.error))
        }
        val parsed: Result<WerrorInWebView, Error> = when (bytes) {
            is Result.Success -> Parser.decode(bytes.value, WerrorInWebView.Companion::parse)
            is Result.Failure -> Result.Failure(bytes.error)
        }
        val checked: Result<WerrorInWebView, Error> = when (parsed) {
            is Result.Success -> Result.Success(parsed.value)
            is Result.Failure -> Result.Failure(Error.WerrorSubmissionFailed.create(payload, parsed.error))
        }
        val werror: Result<Werror, Error> = when (checked) {
            is Result.Success -> {
                val inWebViewWerror = checked.value
                // debugIdInApp.toInt keeps the bit pattern, so an id above Int.MAX_VALUE becomes
                // negative. For example, 0x8000_0000u becomes -2147483648.
                val converted = Werror(
                    inWebViewWerror.label,
                    inWebViewWerror.src,
                    inWebViewWerror.message,
                    inWebViewWerror.propertyId,
                    inWebViewWerror.prefixedTPId,
                    inWebViewWerror.debugIdInApp.toInt(),
                    inWebViewWerror.debugIdInWebview
                )
                // The id check compares the unconverted value. A report made for another process's
                // id is refused with WerrorSubmissionFailedWrongId.
                if (inWebViewWerror.debugIdInApp == instanceId) {
                    Result.Success(converted)
                } else {
                    Result.Failure(Error.WerrorSubmissionFailedWrongId.create(payload))
                }
            }
            is Result.Failure -> Result.Failure(checked.error)
        }
        return when (werror) {
            is Result.Success -> {
                sendErrorReport(werror.value, baseConfig)
                null
            }
            is Result.Failure -> werror.error
        }
    }

    /**
     * Completes a one-off scan. The pending callback is taken once under stateLock, and the view
     * stays in pendingViews for one second. The payload must decode from base64, parse, and carry
     * this process's id before isPassed is delivered. A second result for the same view finds no
     * callback and is ignored.
     */
    fun onOneOffScanResult(webView: WebView, payload: String) {
        val (removed, callback) = stateLock.withLock {
            val callback = pendingCallbacks.remove(webView)
            val removed = callback != null
            if (removed) {
                pendingViews.add(webView)
            }
            removed to callback
        }
        // The delayed removal is scheduled only when a callback was actually pending.
        if (removed) {
            mainHandler.postDelayed({ unregisterWebView(webView) }, 1000)
        }
        // callback runs outside stateLock, so it may call back into this object.
        if (callback != null) {
            val result: Result<Boolean, Error> = when (val decoded = Parser.decodeBase64(payload)) {
                is Result.Success -> when (val parsed = Parser.decode(decoded.value, OneOffScanResultInternal.Companion::parse)) {
                    is Result.Success ->
                        if (parsed.value.debugIdInApp == instanceId) {
                            Result.Success(parsed.value.isPassed)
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
        // Removing under the lock means the callback fires at most once, whether the scan result
        // or the cancel comes first.
        stateLock.withLock { pendingCallbacks.remove(webView) }?.invoke(
            Result.Failure(
                Error.OneOffScanResultWebViewRenderProcessGone.create(webView.url, intendedVisibility, threshold)
            )
        )
    }

    /**
     * Logs under the AdScanSDK tag, unlike the LorvemexSDK tag used elsewhere in this class, then
     * uploads the error when Werror.fromError produces a report.
     */
    fun reportError(error: Error) {
        val baseConfig = stateLock.withLock { config.baseConfig }

        Log.e("AdScanSDK", "Error: <${error.localizedMessage ?: "No description"}>")
        // Nothing is sent when Werror.fromError returns null.
        Werror.fromError(error, baseConfig, instanceId)?.let { sendErrorReport(it, baseConfig) }
    }

    /**
     * Downloads the app config using configOld's server and property id and builds a bundle from
     * it. completion runs from the main handler post in downloadData.
     */
    internal fun loadConfig(configOld: ProtectionConfig, completion_mayLock: (Result<ProtectionConfig.ConfigBundle, Error>) -> Unit) {
        fetchAppConfig(configOld) {
            onConfigFetched(completion_mayLock, it)
        }
    }

    internal fun applyConfig(
        configWithWebViewOverridesNew: ProtectionConfig.ConfigBundle,
        configWithWebViewOverridesOld: ProtectionConfig.ConfigBundle,
        wasEnabled: Boolean,
        cancelOneOffScans: Boolean,
        completionWrapped_mayLock: (Result<Unit, Error>) -> Unit
    ) {
        // Each aggregator hook is wired to the matching setter or clearer, and the done hook is
        // wired to onUpdateResult.
        applyConfig(
            configWithWebViewOverridesNew, wasEnabled, cancelOneOffScans,
            HooksResultAggregator(
                { clearInstallation(it) },
                { setInstallation(it) },
                { clearScanningScript(it) },
                { setScanningScript(it) },
                { clearObserver(it) },
                { setObserver(it) },
                { cancelScheduledTask(it) },
                { setScheduledTask(it) },
                { onUpdateResult(completionWrapped_mayLock, it) }
            )
        )
    }

    /**
     * Resolves the web view and script to report. WebViewSource resolves at once, the marked and
     * placement sources go through resolveTarget, and the native source loads a new web view.
     * Analytics must be enabled and an observer compiled, otherwise the handler gets the failure
     * at once.
     */
    private fun reportAdFromSource(report: AdReporter.Report, adSource: AdSource, completion: CompletionHandler<Unit>) {
        val (base, scanReport) = stateLock.withLock {
            // Config and observer are read in one locked section, so they belong together.
            config.baseConfig to observer
        }
        val slotMatchingEnabled = when (base.reportingMode) {
            AdReporter.Mode.WithoutSlotMatching -> false
            AdReporter.Mode.WithSlotMatching -> true
        }
        val handler = { result: Result<Pair<ReportScript, WebView?>, Error> ->
            onReportAdFetched(report, completion, stateLock, result)
        }
        // A null result means the handler is invoked later, once the asynchronous lookup is done.
        val result: Result<Pair<ReportScript, WebView?>, Error>? = try {
            if (!base.isAnalyticsEnabled) {
                Result.Failure(Error.ReportAdDisabled)
            } else if (scanReport == null) {
                Result.Failure(Error.ScanningNotAvailableUponAdReport)
            } else {
                when (adSource) {
                    is AdSource.WebViewSource -> Result.Success(scanReport to adSource.webView)

                    is AdSource.MarkedSource -> {
                        val marked = adSource.marked
                        // The marked and placement sources need WithSlotMatching. WebViewSource
                        // and NativeAdSource work in either mode.
                        if (!slotMatchingEnabled) {
                            Result.Failure(Error.SlotMatchingDisabledForAdReporter)
                        } else {
                            val slotView = when (marked) {
                                is SlotMatching.Marked.SlotView -> marked.slotView
                            }
                            resolveTarget(
                                SlotMatching.SlotRegistry.ErrorTarget.WebViewTarget(slotView),
                                WebViewPairMapper(this, handler, scanReport)
                            )
                            // The slot lookup is asynchronous; WebViewPairMapper delivers the
                            // result to handler.
                            null
                        }
                    }

                    is AdSource.PlacementSource -> {
                        val placementId = adSource.placementId
                        if (!slotMatchingEnabled) {
                            Result.Failure(Error.SlotMatchingDisabledForAdReporter)
                        } else {
                            resolveTarget(
                                SlotMatching.SlotRegistry.ErrorTarget.PlacementWebViewTarget(placementId),
                                WebViewResultMapper(this, handler, scanReport)
                            )
                            // WebViewResultMapper delivers the result to handler once the
                            // placement lookup completes.
                            null
                        }
                    }

                    is AdSource.NativeAdSource -> {
                        // Builds the web view and HTML here, on the caller's thread. Loading
                        // happens later in LoadDataRunnable on the main thread, which answers the
                        // handler.
                        val nativeAd = adSource.nativeAd
                        val context = AppContextHolder.getContext()
                        val prepared: Result<Triple<WebView, String, String>, Error> = if (context == null) {
                            Result.Failure(Error.SubmitNativeAdDataApplicationContextNotAvailable)
                        } else {
                            when (val dataResult = NativeAd.parseNativeAd(nativeAd)) {
                                is Result.Success -> when (val htmlResult = NativeAdData.toHtml(dataResult.value)) {
                                    is Result.Success -> {
                                        val view = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context).apply {
                                            webViewClient = this@Lorvemex.webViewClient
                                            setTag(NATIVE_TAG_KEY)
                                            settings.javaScriptEnabled = true
                                        }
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
                                SdkUtils.postToMainThread(LoadDataRunnable(this, scanReport, view, handler, url, html))
                                null
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any throwable, including one from resolveTarget or the native ad preparation, becomes an
            // Unexpected error passed to the handler instead of propagating.
            val unexpected = Error.Unexpected.create(e)
            try {
                Log.e("AdScanSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            Result.Failure(unexpected)
        }
        if (result != null) {
            handler(result)
        }
    }

    /**
     * Enables JavaScript, adds WebView_Interface under the random key, and arranges slot matching
     * for the view now or once it is attached. It returns the content with the key's script
     * injected, and the result is always Success.
     */
    fun prepareWebView(
        view: WebView, key: HtmlKey,
        content: String
    ): Result.Success<String> {
        // Attach the JavaScript bridge on demand
        view.settings.javaScriptEnabled = true

        // The bridge name comes from ConfigHolder.Seed.MessageKeys.randomKey, so page script has
        // to use that name to call back.
        view.addJavascriptInterface(WebView_Interface(this, view), ConfigHolder.Seed.MessageKeys.randomKey)

        // Ensure that reports are sent out even if the view was only attached after this call
        val weakThis = WeakReference(this)
        // Weak references let the attach listener and this block skip the work when the view or
        // this instance is gone.
        val weakWebView = WeakReference(view)

        if (view.isAttachedToWindow) {
            val unexpected = try {
                // true makes checkSlotMatching register the view and post a placement scan
                // whatever the registry held before.
                weakThis.get()?.let { lorvemex ->
                    weakWebView.get()?.let { webView ->
                        lorvemex.checkSlotMatching(webView, true, null)
                    }
                }
                null
            } catch (e: Throwable) {
                val error = Error.Unexpected.from(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $error")
                } catch (ignored: Throwable) {
                }
                error
            }
            if (unexpected != null) {
                // Failures while reporting the error are ignored
                try {
                    val baseConfig = stateLock.withLock { config.baseConfig }
                    Log.e("LorvemexSDK", "Error: <${unexpected.localizedMessage ?: "No description"}>")
                    Werror.fromError(unexpected, baseConfig, instanceId)?.let {
                        sendErrorReport(it, baseConfig)
                    }
                } catch (ignored: Throwable) {
                }
            }
        } else {
            // A detached view is handled later by WebViewAttachListener, which gets the same weak
            // references.
            view.addOnAttachStateChangeListener(WebViewAttachListener(view, this, weakThis, weakWebView))
        }

        // Inject the required scripts into the content
        val injectedContent = key.injectScript(content)

        return Result.Success(injectedContent)
    }

    /**
     * Swaps in configNew and decides from the old and new configs which steps to run: uninstall or
     * install the load hook, drop or download and compile the script, and stop or start the
     * refresh timer. Each step reports to callbacks. doneCompletion fires at the end when no
     * download is pending; otherwise the download path reports through finishOne.
     */
    internal fun applyConfig(
        configNew: ProtectionConfig.ConfigBundle,
        isInitial: Boolean,
        forceDownload: Boolean,
        callbacks: HooksResultAggregator
    ) {
        // Snapshot the previous state and swap in the new configuration
        val (configOld, currentScript, currentInstallation) = stateLock.withLock {
            // The copy, current script and installation are taken under the same lock as the swap,
            // so they all match the config being replaced.
            val snapshot = Triple(config.copy(), scanningScript, installation)
            config = configNew
            snapshot
        }
        val baseNew = configNew.baseConfig
        val baseOld = configOld.baseConfig

        // Sends an InAppUpdate report describing the new config when the old config had
        // isRenderTimeLimited set. It is uploaded to the old config's server.
        if (baseOld.isRenderTimeLimited) {
            val payload = JsonValue.Object(
                mapOf(
                    "configRandom" to JsonValue.Number(configRandom),
                    "additionalConfigsRandomOverride" to JsonValue.Null,
                    "config" to ConfigMapper.encodeConfig(baseNew)
                )
            )
            val diagnostic = Report("InAppUpdate", payload)
            val werror = Werror.fromReport(diagnostic, baseNew.propertyId, instanceId)
            sendErrorReport(werror, baseOld)
        }

        val urlResolver = configUrlFormat
        val isSampled = baseNew.isSampled
        val isInAppScanningEnabled = baseNew.isInAppScanningEnabled
        val isTimeoutEnabled = baseNew.isTimeoutEnabled
        val isScanningLimited = baseNew.isScanningLimited
        val needsScanning = isTimeoutEnabled || isScanningLimited
        val hasSampling = baseNew.samplingThreshold > 0.0
        val scriptUrl = baseNew.buildScanningScriptUrl(urlResolver)
        val refreshInterval = baseNew.refreshInterval
        // Scanning needs sampling, in-app scanning, and at least one of timeout or viewability
        // scanning.
        val scanningEnabled = isSampled && isInAppScanningEnabled && needsScanning
        var compileScript = scanningEnabled
        var refreshSeconds: Double? = if (isSampled) {
            when (refreshInterval) {
                is RefreshInterval.Seconds -> refreshInterval.value
                is RefreshInterval.Disabled -> null
            }
        } else {
            null
        }
        // Hooks need sampling and in-app scanning, plus either timeout scanning or a sampling
        // threshold above zero.
        var installHooks = isSampled && isInAppScanningEnabled && (isTimeoutEnabled || hasSampling)

        val disableScanning: Boolean
        val disableScanningLate: Boolean
        val cancelRefresh: Boolean
        val removeHooks: Boolean
        val downloadScript: Boolean
        // On the first apply nothing is removed or cancelled. The script is downloaded exactly
        // when scanning is enabled, and the refresh timer starts when one is configured.
        if (isInitial) {
            disableScanning = false
            disableScanningLate = false
            cancelRefresh = false
            removeHooks = false
            downloadScript = compileScript
        } else {
            // Compare against the previous configuration to decide which updates are needed
            val wasSampled = baseOld.isSampled
            val wasInAppScanningEnabled = baseOld.isInAppScanningEnabled
            val wasTimeoutEnabled = baseOld.isTimeoutEnabled
            val neededScanning = wasTimeoutEnabled || baseOld.isScanningLimited
            val hadSampling = baseOld.samplingThreshold > 0.0
            val oldScriptUrl = baseOld.buildScanningScriptUrl(urlResolver)
            val oldRefreshInterval = baseOld.refreshInterval
            val wasScanningEnabled = wasSampled && wasInAppScanningEnabled && neededScanning
            val oldRefreshSeconds: Double? = if (wasSampled) {
                when (oldRefreshInterval) {
                    is RefreshInterval.Seconds -> oldRefreshInterval.value
                    is RefreshInterval.Disabled -> null
                }
            } else {
                null
            }
            val hadHooks = wasSampled && wasInAppScanningEnabled && (wasTimeoutEnabled || hadSampling)
            // True only when scanning was on before and is off now, which makes both the template
            // and the compiled script be cleared.
            val scanningTurnedOff = wasScanningEnabled && !compileScript

            val recompile: Boolean
            val redownload: Boolean
            if (compileScript) {
                // Without forceDownload, an unchanged script URL keeps the downloaded template. It
                // is recompiled only when the shared web-view config source changed.
                if (!forceDownload && wasScanningEnabled) {
                    val oldUri = try {
                        Result.Success(oldScriptUrl.toURI())
                    } catch (e: URISyntaxException) {
                        Result.Failure(Error.UpdateScanningScriptURI.make(false, oldScriptUrl, e))
                    }
                    if (oldUri is Result.Failure) {
                        Werror.fromError(oldUri.error, baseOld, instanceId)?.let {
                            sendErrorReport(it, baseOld)
                        }
                    }
                    val newUri = try {
                        Result.Success(scriptUrl.toURI())
                    } catch (e: URISyntaxException) {
                        Result.Failure(Error.UpdateScanningScriptURI.make(true, scriptUrl, e))
                    }
                    if (newUri is Result.Failure) {
                        Werror.fromError(newUri.error, baseOld, instanceId)?.let {
                            sendErrorReport(it, baseOld)
                        }
                    }
                    val urlsEqual = when (newUri) {
                        is Result.Success -> when (oldUri) {
                            is Result.Success -> Result.Success(newUri.value == oldUri.value)
                            is Result.Failure -> Result.Failure(oldUri.error)
                        }
                        is Result.Failure -> Result.Failure(newUri.error)
                    }
                    // An unparsable URI counts as changed and forces a new download. The parse
                    // error has already been reported above.
                    val sameUrl = when (urlsEqual) {
                        is Result.Success -> urlsEqual.value
                        is Result.Failure -> false
                    }
                    if (sameUrl) {
                        redownload = false
                        recompile = configOld.configForAllWebViews.source != configNew.configForAllWebViews.source
                    } else {
                        redownload = true
                        recompile = true
                    }
                } else {
                    redownload = true
                    recompile = true
                }
            } else {
                redownload = false
                recompile = false
            }

            // The same period, for example 60 and 60, keeps the running task. Going from 60 to 120
            // cancels it and starts a new one. From 60 to none only cancels, and from none to 60
            // only starts.
            if (refreshSeconds == oldRefreshSeconds) {
                cancelRefresh = false
                refreshSeconds = null
            } else {
                cancelRefresh = oldRefreshSeconds != null
            }
            // Hooks change only on transitions: they are removed when they were on and now are
            // not, and installed when they were off and now are on.
            removeHooks = hadHooks && !installHooks
            installHooks = !hadHooks && installHooks
            disableScanningLate = scanningTurnedOff
            downloadScript = redownload
            disableScanning = scanningTurnedOff
            compileScript = recompile
        }

        if (removeHooks) {
            if (currentInstallation == null) {
                callbacks.reportUninstallHooks(Result.Success(Unit))
            } else {
                val installed = currentInstallation.webView
                val result = when (Runtime.uninstall(installed.loadDataWithBaseURL).ordinal) {
                    0 -> Result.Failure(Error.Hook5.make())
                    1 -> Result.Success(Unit)
                    2 -> Result.Failure(Error.Hook6.make())
                    else -> throw NoWhenBranchMatchedException()
                }
                callbacks.reportUninstallHooks(result)
            }
        }
        if (installHooks) {
            // An existing installation is reused and reported as installed, not installed a second
            // time.
            if (currentInstallation == null) {
                // Both signatures list five Strings, matching the parameters of
                // WebView.loadDataWithBaseURL: baseUrl, data, mimeType, encoding and historyUrl.
                val hookResult = Runtime.install(
                    Runtime.Signature(
                        arrayOf<Class<*>>(
                            String::class.java, String::class.java, String::class.java, String::class.java,
                            String::class.java
                        )
                    ),
                    Runtime.Signature(
                        arrayOf<Class<*>>(
                            String::class.java, String::class.java, String::class.java, String::class.java,
                            String::class.java
                        )
                    )
                )
                val outcome = when (hookResult) {
                    is Runtime.HookResult.Unavailable ->
                        SwizzleOutcome(Result.Failure(Error.Hook0.make()), LoadDataWrapper(hookResult))
                    is Runtime.HookResult.Incompatible ->
                        SwizzleOutcome(Result.Failure(Error.Hook1.make()), LoadDataWrapper(hookResult))
                    is Runtime.HookResult.Installed ->
                        SwizzleOutcome(Result.Success(Unit), LoadDataWrapper(hookResult))
                    is Runtime.HookResult.Failed ->
                        SwizzleOutcome(Result.Failure(Error.Hook4.make(hookResult.message)), LoadDataWrapper(hookResult))
                }
                when (val result = outcome.result) {
                    is Result.Success -> callbacks.reportInstallHooks(Result.Success(WebViewHolder(outcome.swizzleInfo)))
                    is Result.Failure -> callbacks.reportInstallHooks(Result.Failure(result.error))
                }
            } else {
                callbacks.reportInstallHooks(Result.Success(currentInstallation))
            }
        }
        if (disableScanning) {
            val success = callbacks.lock.withLock { Result.Success(Unit) }
            callbacks.onRemoveScanningScriptTemplateResult.invoke(success)
        }
        if (disableScanningLate) {
            val success = callbacks.lock.withLock { Result.Success(Unit) }
            callbacks.onRemoveScanningScriptPrecompiledWithConfigForAllWebViews.invoke(success)
        }
        // The pending count is raised before the download starts, so the finish check at the end
        // of this method sees the outstanding download and does not fire doneCompletion early.
        if (downloadScript) {
            callbacks.lock.withLock {
                callbacks.pendingCount++
            }
            val recompile = compileScript
            fetchScanningScript(baseNew) { result ->
                onScanningScriptFetched(callbacks, recompile, configNew, bridgeNames, result)
            }
        } else if (compileScript) {
            // A compile without a download uses the template kept from an earlier download. If no
            // template is kept, that is reported as an error.
            if (currentScript == null) {
                callbacks.reportPrecompileScript(Result.Failure(Error.ScanningScriptTemplateMissingUponCompilation.instance))
            } else {
                callbacks.reportPrecompileScript(fillScanningScript(currentScript, configNew, bridgeNames))
            }
        }
        if (cancelRefresh) {
            val success = callbacks.lock.withLock { Result.Success(Unit) }
            callbacks.onStopUpdateTimerResult.invoke(success)
        }
        if (refreshSeconds != null) {
            // toLong truncates, so 90.9 seconds runs every 90 seconds. A value below 1 gives 0,
            // which scheduleWithFixedDelay rejects with IllegalArgumentException.
            val period = refreshSeconds.toLong()
            val future = scheduledExecutor.scheduleWithFixedDelay(
                { refreshState(this) }, period, period, TimeUnit.SECONDS
            )
            val success = callbacks.lock.withLock { Result.Success(future) }
            callbacks.onStartUpdateTimerResult.invoke(success)
        }
        val (shouldFinish, result) = callbacks.lock.withLock {
            // The finished flag makes doneCompletion fire at most once per callbacks object. A later
            // completion path finds it already set.
            val shouldFinish = callbacks.pendingCount == 0 && !callbacks.finished
            callbacks.finished = callbacks.finished || shouldFinish
            val result = if (callbacks.errors.size > 0) {
                Result.Failure(callbacks.errors.toList())
            } else {
                Result.Success(Unit)
            }
            Pair(shouldFinish, result)
        }
        // doneCompletion runs outside callbacks.lock, with either every error collected so far or
        // Success.
        if (shouldFinish) {
            callbacks.doneCompletion.invoke(result)
        }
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
        // The registry lock is taken before the webViewToView and viewToPlacement locks, and those two are
        // never held together. Any other path that nests these locks needs the same order.
        val target = slotMatching.lock.withLock {
            val adElement = slotMatching.webViewToView.lock.withLock {
                val element = slotMatching.webViewToView.entries[WeakViewKey(view)]
                    ?.view
                    ?.get()
                slotMatching.webViewToView.removeStaleEntries()
                element
            }

            // No linked slot view yet. The listener is parked and a scan is posted to look for a
            // containing slot.
            if (adElement == null) {
                scheduleSlotCheck(view, onTargetIdentified)

                Target.AnyPlacement
            } else {
                val placementId = slotMatching.viewToPlacement.lock.withLock {
                    val placement = slotMatching.viewToPlacement.entries[WeakViewKey(adElement)]
                    slotMatching.viewToPlacement.removeStaleEntries()
                    placement
                }
                // The slot view is known but no placement is bound to it yet. The listener is only
                // parked, and a later mark through resolveTarget can deliver the id.
                if (placementId == null) {
                    scheduleSlotCheck(view, onTargetIdentified)

                    Target.NoPlacement
                } else {
                    Target.Named(placementId)
                }
            }
        }

        // A known placement is handed over at once on this thread. The other outcomes answer later
        // through the parked listener, or not at all if it expires.
        when (target) {
            is Target.Named -> onTargetIdentified.handleEvent(target.placementId)
            Target.NoPlacement -> {} // NOOP
            Target.AnyPlacement -> SdkUtils.postToMainThread {
                scanWebViewWithoutListener(this, view)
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
        // Listeners are keyed by the web view itself, so the map holds it strongly until the list
        // entry is removed.
        registry.listenersByWebView.getOrPut(view) { mutableListOf() }
            .add(onTargetIdentified)

        // After 3000 ms this listener is removed if it is still waiting, so a placement found
        // later no longer reaches it.
        mainHandler.postDelayed({
            lock.withLock {
                registry.listenersByWebView[view]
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
        val config = stateLock.withLock { this.config.baseConfig }

        // Disabled mode yields no callback, and the method returns before the payload is decoded.
        val pair: Pair<DetectionObservingCallback?, Boolean> = when (val mode = config.detectionMode) {
            is DetectionObserving.Mode.Disabled -> null to false
            is DetectionObserving.Mode.WithoutSlotMatching -> mode.callback to false
            is DetectionObserving.Mode.WithSlotMatching -> mode.callback to true
        }

        val (callback, shouldMatchSlot) = pair

        if (callback == null) {
            return
        }

        val onDetectionComplete: Function1<Result<DetectionObserving.Event, Error>, Unit> = {
            onDetectionEvent(webView, callback, it)
        }

        val result: Result<DetectionObserving.Event, Error>? = try {
            // With isBidsRequestLimited, the raw payload is also uploaded as a report before it is
            // checked.
            if (config.isBidsRequestLimited) {
                val report = Report.ReportFactory.detectionSubmitReport(payload)
                val propertyId = config.propertyId
                val request = Werror.fromReport(
                    report,
                    propertyId,
                    instanceId
                )
                sendErrorReport(request, config)
            }

            val decodedResult: Result<DetectionObserving.AdTypes.WebViewReport, Error> =
                when (val encodedRawData = Parser.decodeBase64(payload)) {
                    is Result.Success -> when (val parsed = Parser.decode(
                        encodedRawData.value,
                        ReportFromWebViewDecoder(DetectionObserving.AdTypes.WebViewReport)
                    )) {
                        is Result.Success -> if (parsed.value.blockingLimit.toUInt() == instanceId) {
                            // blockingLimit carries the sender's instance id. A report made for
                            // another id is refused with DetectionReportSubmissionFailedWrongId.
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
                            previousError = detected.error
                            null
                        }
                    }
                    impressionReport = DetectionObserving.AdTypes.ImpressionReport.ReportFactory.create(
                        decodedResult.value,
                        adType
                    )
                    // Known ad types and the WithoutSlotMatching mode skip the placement lookup
                    // and complete now. Otherwise resolvePlacement completes later through
                    // DetectionEventHandler.
                    if (isObservedDetection(adType) || !shouldMatchSlot) {
                        hasNext = true
                    } else {
                        resolvePlacement(
                            webView,
                            DetectionEventHandler(this, onDetectionComplete, eventMapper, impressionReport)
                        )
                        hasNext = false
                        impressionReport = null
                    }
                }
                is Result.Failure -> {
                    hasNext = true
                    impressionReport = null
                    previousError = decodedResult.error
                }
            }

            // The ad-type lookup error is reported but is not fatal. The event still goes out with
            // a null ad type.
            previousError?.let { error ->
                Werror.fromError(error, config, instanceId)
                    ?.let { sendErrorReport(it, config) }
            }

            if (hasNext) {
                // After a decode failure eventMapper gets a null report, so the callback still
                // receives an event. The decode error has already been reported above.
                val detection = eventMapper(impressionReport, null)
                Result.Success(detection)
            } else {
                null
            }
        } catch (error: Throwable) {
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

    /**
     * The view or error an ad is reported for.
     */
    sealed class AdTarget {
        /**
         * The view that contains an ad.
         */
        class SlotViewTarget(val view: View) : AdTarget()


        /**
         * A WebView that shows an ad.
         */
        class WebViewTarget(val webView: WebView) : AdTarget()

        /**
         * A WebView with its placement id and optional callbacks that take a placement id.
         */
        class PlacementWebViewTarget(val webView: WebView, val listeners: List<(String) -> Unit>?, val providedPlacementId: String) : AdTarget()






        /**
         * An error in place of a view.
         */
        class ErrorTarget(val error: Error) : AdTarget()


    }
}
