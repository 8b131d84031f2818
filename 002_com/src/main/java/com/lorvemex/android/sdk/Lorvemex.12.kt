package com.lorvemex.android.sdk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import java.net.MalformedURLException
import java.net.URL
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@LorvemexAPI
class Lorvemex(val settings: Settings, var config: ProtectionConfig.ConfigBundle, configFactory: ConfigFactory) {
    /**
     * Guards config, which the companion functions read only while holding this lock.
     */
    val stateLock = ReentrantLock()
    var scanSession: ScanSession? = null
    var scanRequest: ScanRequest? = null
    val slotMatcher = SlotMatching.Matcher()
    val trackedMap = LinkedHashMap<Any, Any>()
    val trackedSet = LinkedHashSet<Any>()
    val handledSet = LinkedHashSet<Any>()
    /**
     * Callbacks posted through this handler run on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    var scheduledTask: ScheduledFuture<*>? = null
    var slotObserver: SlotObserver? = null

    @LorvemexAPI
    companion object {
        @JvmField
        val instanceLock = ReentrantLock()
        @JvmField
        var sharedInstance: Lorvemex? = null



        @JvmField
        val fetchLock = ReentrantLock()
        @JvmField
        val executor: ExecutorService = Executors.newSingleThreadExecutor()


        @JvmField
        val cdnVersionFormat: ScanSettings = ScanSettings()


        @JvmField
        val configUrlFormat: ScanningApi = ScanningApi()



        /**
         * A null type is never treated as an observed detection.
         */
        fun isObservedDetection(type: String?): Boolean = type?.let { DetectionObserving.AdTypes.adTypes.contains(it) } ?: false


        /**
         * Creates the Lorvemex instance and loads its configuration.
         * If an instance already exists or the configuration cannot be created, [callback] gets the error.
         */
        fun start(settings: Settings, callback: ResultCallback) {
            val onSuccess: (Lorvemex, ProtectionConfig.ConfigBundle, Environment, Result<Unit, List<Error>>) -> Unit = { c, cfg, env, r ->
                onStartFinished(
                    callback,
                    c,
                    cfg,
                    env,
                    r
                )
            }
            // Both locks are held while checking and publishing the instance, so two concurrent
            // start calls cannot both create one. The error is only computed here, and the
            // callback runs after the locks are released.
            val error: Pair<Error, ProtectionConfig?>? = companionLock.withLock {
                val (existing, starting) = globalLock.withLock { Pair(instance, secondaryInstance) }
                when {
                    // config is a var, so it is read under the instance's stateLock. The error is
                    // reported together with the current base config.
                    existing != null -> existing.stateLock.withLock { Pair(Error.LorvemexAlreadyInitialized, existing.config.current().baseConfig) }
                    // An instance that is still loading its config is already registered, so a
                    // second start call made meanwhile fails with LorvemexRepeatedInitialization.
                    starting != null -> starting.stateLock.withLock { Pair(Error.LorvemexRepeatedInitialization, starting.config.current().baseConfig) }
                    else -> {
                        val protectionConfig = ProtectionConfig.fromSettings(
                            settings,
                            null,
                            randomSeed,
                            jitterP, jitterQ, jitterR, jitterS
                        )
                        when (val configFactory = ConfigFactory.create()) {
                            is Result.Failure -> Pair(configFactory.error, protectionConfig)
                            is Result.Success -> {
                                val configBundle = protectionConfig.buildConfigBundle(configFactory.value.config)
                                val lorvemex = Lorvemex(settings, configBundle, configFactory.value)
                                // The new instance is registered before loading begins, so
                                // overlapping start calls see it and are rejected.
                                globalLock.withLock { secondaryInstance = lorvemex }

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

                                Log.d("LorvemexSDK", "Additional Configs Random: <$jitterT>")
                                lorvemex.loadConfig(protectionConfig) {
                                    invokeInitCallback(onSuccess, lorvemex, configBundle, environment, it)
                                }
                                // On success nothing is reported here. The callback is reached
                                // only through the loadConfig completion.
                                return@withLock null
                            }
                        }
                    }
                }
            }
            // Only failures get here, and this callback is called once per start call.
            error?.let { (error, config) -> callback.invoke(Result.Failure(error), config) }
        }


        /**
         * Fails with LorvemexNotInitialized while no shared instance has been published.
         */
        fun processNativeAd(ad: NativeAd, callback: ResultCallback) {
            val lorvemex = instanceLock.withLock { sharedInstance }
            if (lorvemex == null) {
                callback.handleResult(Result.Failure(Error.LorvemexNotInitialized), null)
                return
            }
            // The base config is snapshotted under stateLock before the async submit. The result
            // is delivered with that snapshot, even if config changes later.
            val protectionConfig = lorvemex.stateLock.withLock {
                lorvemex.config.baseConfig
            }
            submitNativeAdData(lorvemex, ad) { deliverResult(callback, protectionConfig, it) }
        }




        @JvmField
        val fixedThreadPool: ExecutorService = Executors.newFixedThreadPool(2)

        /**
         * The path segments propertyId, "sdk", "38" and "appconfig.json" are appended to the
         * metrics server URL. With a property id of "abc", that gives
         * ".../abc/sdk/38/appconfig.json".
         */
        fun fetchAppConfig(protectionConfig: ProtectionConfig, completion: (Result<ProtectionConfig.ConfigBundle, Error>) -> Unit) {
            val url: URL = protectionConfig.metricsServer
            val delay: Double? = null
            // Falls back to the metrics server URL when the built URL is malformed.
            val appConfigUrl = Uri.parse(url.toString())
                .buildUpon()
                .appendPath(protectionConfig.propertyId.value)
                .appendPath("sdk")
                .appendPath("38")
                .appendPath("appconfig.json")
                .build()
                .toString()
                .let { try { URL(it) } catch (e: MalformedURLException) { url } }
            fetchUrlAsync(appConfigUrl) { onConfigDownloaded(protectionConfig, completion, delay, appConfigUrl, it) }
        }

        fun fetchSdkConfig(protectionConfig: ProtectionConfig, completion: (Result<ProtectionConfig.ConfigBundle, Error>) -> Unit) {
            val url = protectionConfig.buildScanningScriptUrl(configUrlFormat)
            fetchUrlAsync(url) { onScanningScriptDownloaded(protectionConfig, completion, url, it) }
        }


        /**
         * Downloads share one single-thread executor, so they run one at a time in submission
         * order.
         */
        fun fetchUrlAsync(url: URL, completion: (Result<ByteArray, Error>) -> Unit) {
            fetchLock.withLock { executor }.execute {
                downloadData(completion, url)
            }
        }



        /**
         * Uploads use a pool of two threads, so at most two run at once and they can finish out of
         * order.
         */
        fun postBytesAsync(url: URL, bytes: ByteArray, completion: (Result<Unit, Error>) -> Unit) {
            fixedThreadPool.execute {
                uploadPayload(completion, url, bytes)
            }
        }





        /**
         * The report is encoded to a JSON record, Base64-encoded, and posted to the config server.
         * Any failure is only logged, and nothing is retried or reported to a caller.
         */
        fun sendErrorReport(werror: Werror, protectionConfig: ProtectionConfig) {
            val encoded = ConfigCodecHelper.encode(werror) {
                JSON.Record(buildMap {
                    put("label", JSON.String(it.label))
                    put("src", JSON.String(it.src))
                    put("message", it.message)
                    put("property_id", JSON.String(it.propertyId.value))
                    put("uh", JSON.String(it.prefixedTPId))
                    put("debug_id_inapp", JSON.Number(it.index.toDouble()))
                    // debug_id_inwebview is left out entirely when limit is null, rather than sent
                    // as null.
                    it.limit?.let { limit -> put("debug_id_inwebview", JSON.Number(limit.toDouble())) }
                })
            }
            when (encoded) {
                is Result.Failure -> Log.e("LorvemexSDK",
                    "Error Report failed: " +
                    "report <${werror.toString()}>, " +
                    "error <${(encoded.error).localizedMessage}>")
                is Result.Success -> {
                    val reportData = encoded.value
                    // If Base64 encoding fails, the already encoded report bytes are logged
                    // instead of the report object.
                    when (val encoded64 = ConfigCodecHelper.encodeBase64(reportData)) {
                        is Result.Failure -> Log.e("LorvemexSDK",
                            "Error Report failed: " +
                            "report <${reportData.toString()}>, " +
                            "error <${(encoded64.error).localizedMessage}>")
                        is Result.Success -> postBytesAsync(protectionConfig.configServer, encoded64.value) {
                            logErrorReport(reportData, it)
                        }
                    }
                }
            }
        }


        fun logError(error: Error) {
            // Errors without a localized message are logged as "No description".
            Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
        }
    }


    /**
     * The view or error an ad is reported for.
     */
    sealed class AdTarget {
        /**
         * The view that contains an ad.
         */
        class SlotViewTarget(val slotView: View) : AdTarget()


        /**
         * A WebView that shows an ad.
         */
        class WebViewTarget(val webView: WebView) : AdTarget()

        /**
         * A WebView with its placement id and optional callbacks that take a placement id.
         */
        class PlacementWebViewTarget(val webView: WebView, val callbacks: List<(String) -> Unit>?, val providedPlacementId: String) : AdTarget()






        /**
         * An error in place of a view.
         */
        class ErrorTarget(val error: Error) : AdTarget()


    }

    /**
     * The placement that a result belongs to.
     */
    sealed class Target {
        object NoPlacement : Target()

        class Named(val placementId: String) : Target()

        object AnyPlacement : Target()
    }
}
