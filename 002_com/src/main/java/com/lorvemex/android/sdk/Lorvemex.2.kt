package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Holds the per-instance state; the shown code reads config and writes pendingCallbacks only while
 * holding stateLock.
 */
@LorvemexAPI
public class Lorvemex internal constructor(
    internal val settings: Settings,
    internal var config: ProtectionConfig.ConfigBundle,
    internal val dependencies: Dependencies
) {
    /**
     * Guards config and pendingCallbacks. Every read of config and every write to pendingCallbacks
     * shown here takes this lock.
     */
    private val stateLock = ReentrantLock()

    /**
     * The client gets only a weak reference, so it does not keep this instance reachable.
     */
    internal val webViewClient = LorvemexNativeScanningWebViewClient(WeakReference(this))

    private var scanningScript: ScanningScript? = null

    private var observer: ScanResult? = null

    private val slotMatching = SlotMatching.SlotRegistry()

    // Callbacks of native ad web views that are still loading.
    private val pendingCallbacks = LinkedHashMap<WebView, (Result<Boolean, Error>) -> Unit>()

    /**
     * Linked sets keep insertion order, so iteration follows the order in which views were added.
     */
    private val pendingViews = LinkedHashSet<View>()

    private val registeredSlots = LinkedHashSet<WebView>()

    private val mainHandler = Handler(Looper.getMainLooper())

    internal sealed class Target {
        object NoPlacement : Target()
        class Named(val placementId: String) : Target()
        object AnyPlacement : Target()
    }

    internal companion object {
        /**
         * Set as the tag of every web view that submitNativeAdData creates.
         */
        private const val NATIVE_TAG_KEY = 9998

        // Random identifier of this process, attached to error reports.
        private val instanceId: UInt = Random().nextLong().toUInt()

        // Random values drawn once per process.
        private val jitterP: Double = Random().nextDouble()

        private val jitterQ: Double = Random().nextDouble()

        private val jitterR: Double = Random().nextDouble()

        private val jitterS: Double = Random().nextDouble()

        private val jitterT: Double = Random().nextDouble()

        private val instanceLock = ReentrantLock()

        private var instance: Lorvemex? = null

        private var secondaryInstance: Lorvemex? = null

        private val mainThreadHandler = Handler(Looper.getMainLooper())

        /**
         * Single thread, so submitted tasks run one at a time in submission order.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        private val companionLock = ReentrantLock()

        /**
         * Never throws. Any failure is logged and reported, and errors raised while reporting are
         * swallowed.
         */
        private fun refreshState(lorvemex: Lorvemex) {
            val unexpected: Error.Unexpected? = try {
                // stateLock is held only while reading config; loadConfig runs without it. Updates
                // are merged into the value read here.
                val config = lorvemex.stateLock.withLock {
                    lorvemex.config.copy()
                }

                lorvemex.loadConfig(
                    config.snapshot(),
                    object : Function1<ProtectionConfig.ConfigBundle, Unit> {
                        override fun invoke(update: ProtectionConfig.ConfigBundle) {
                            config.mergeWith(update)
                        }
                    }
                )
                null
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
                // Logging has its own try, so a logging failure cannot stop the report below.
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                unexpected
            }
            // Report the unexpected error with the current base config.
            if (unexpected != null) {
                try {
                    // The reporting config is read again here, after the failure, so it reflects
                    // any state changed during the load.
                    val baseConfig = lorvemex.stateLock.withLock {
                        lorvemex.config.snapshot().baseConfig
                    }
                    Log.e("LorvemexSDK", "Error: <" + (unexpected.localizedMessage ?: "No description") + ">")
                    val werror = Werror.fromError(unexpected, baseConfig, instanceId)
                    // fromError may return null; then nothing is sent.
                    if (werror != null) {
                        sendErrorReport(werror, baseConfig)
                    }
                } catch (ignored: Throwable) {
                }
            }
        }

        /**
         * Same catch, log and report pattern as refreshState. Errors from startScanning never
         * reach the caller.
         */
        private fun scanWebView(lorvemex: Lorvemex, view: WebView, listener: (String?) -> Unit) {
            val unexpected: Error.Unexpected? = try {
                lorvemex.startScanning(view, listener)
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
                        lorvemex.config.snapshot().baseConfig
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
         * Calls the listener exactly once, with Success (the web view may be null) or Failure.
         * Failures here are logged but not sent as reports.
         */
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
            // Outside the try, so an exception thrown by the listener reaches the caller.
            listener.invoke(result)
        }

        private fun notifyListeners(listeners: List<(String?) -> Unit>, message: String) {
            for (listener in listeners) {
                listener.invoke(message)
            }
        }

        /**
         * Like scanWebView, but startScanning gets no listener.
         */
        private fun scanWebViewWithoutListener(lorvemex: Lorvemex, view: WebView) {
            val unexpected: Error.Unexpected? = try {
                lorvemex.startScanning(view, null)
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
                        lorvemex.config.snapshot().baseConfig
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

        private fun notifyWithoutMessage(listener: (String?) -> Unit) {
            listener.invoke(null)
        }

        /**
         * Either argument may be null. All listeners receive the message before completion does.
         */
        private fun notifyListenersAndCompletion(
            listeners: List<(String?) -> Unit>?,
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

        private fun dispatchToListeners(listeners: List<(String?) -> Unit>, message: String) {
            for (listener in listeners) {
                listener.invoke(message)
            }
        }

        /**
         * Changes the registry under the caller's lock. setListening runs only after the lock is
         * released, and only if a listener was actually removed.
         */
        private fun removeListener(
            lorvemex: Lorvemex,
            lock: ReentrantLock,
            view: WebView,
            listener: (String?) -> Unit,
            registry: SlotMatching.SlotRegistry
        ) {
            val unexpected: Error.Unexpected? = try {
                val removed = lock.withLock {
                    val listenersByView = registry.listenersByView
                    val listeners = listenersByView[view]
                    if (listeners == null) {
                        false
                    } else {
                        // Removes only the first matching entry. If the same listener was added
                        // twice, one copy stays registered.
                        val wasRemoved = listeners.remove(listener)
                        // Drop the entry once its last listener is gone.
                        if (wasRemoved && listeners.isEmpty()) {
                            listenersByView.remove(view)
                        }
                        wasRemoved
                    }
                }
                if (removed) {
                    lorvemex.setListening(view, false, listener)
                }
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
                        lorvemex.config.snapshot().baseConfig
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
         * On any failure the listener gets a Failure right away. On success it is not called here;
         * it is stored in pendingCallbacks, keyed by the new web view.
         */
        private fun submitNativeAdData(
            lorvemex: Lorvemex,
            ad: NativeAd,
            listener: (Result<Boolean, Error>) -> Unit
        ) {
            // baseConfig is read once and used for both the fetch and any reports.
            val baseConfig = lorvemex.stateLock.withLock {
                lorvemex.config.baseConfig
            }
            val context = AppContextHolder.context
            val error: Error? = if (context == null) {
                Error.SubmitNativeAdDataApplicationContextNotAvailable
            } else {
                // The same URL is used for the fetch and as the page's base URL at load time.
                val baseURL = when (ad) {
                    is NativeAd.GMA -> "https://nn.scanner.example"
                    is NativeAd.GMACustom -> "https://cn.scanner.example"
                }
                when (val fetchResult = lorvemex.fetchAdEnvironment(baseURL, true, baseConfig)) {
                    is Result.Success -> {
                        val fetched = fetchResult.value
                        val adEnvironment = fetched.adEnvironment
                        // The environment report is sent before htmlKeyResult is checked, so it
                        // goes out even when the rest fails.
                        if (adEnvironment != null) {
                            sendEnvironmentConfig(adEnvironment, baseConfig)
                        }
                        // The first failing step becomes the SubmitNativeAdData error; later steps
                        // are skipped.
                        when (val htmlKeyResult = fetched.htmlKeyResult) {
                            is Result.Success -> {
                                val htmlKey = htmlKeyResult.value
                                when (val nativeAdDataResult = NativeAd.parse(ad)) {
                                    is Result.Success -> {
                                        when (val htmlResult = NativeAdData.toHtml(nativeAdDataResult.value)) {
                                            is Result.Success -> {
                                                val html = htmlResult.value
                                                val webView =
                                                    ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context)
                                                // The client and tag are set before loading, so the
                                                // load runs through lorvemex.webViewClient.
                                                webView.webViewClient = lorvemex.webViewClient
                                                webView.tag = NATIVE_TAG_KEY
                                                val page = lorvemex.setupWebView(webView, htmlKey, html).value
                                                // The callback is registered before
                                                // loadDataWithBaseURL, so it is already in the map
                                                // when loading starts.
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
            if (error != null) {
                listener.invoke(Result.Failure(error))
            }
        }

        /**
         * Sends the fetched environment as an "InAppSample" report. Keys whose source value is
         * null are left out, not sent as null.
         */
        private fun sendEnvironmentConfig(
            adEnvironment: SdkConfig,
            baseConfig: ProtectionConfig
        ) {
            val data = buildMap<String, Json> {
                val baseURL = adEnvironment.scriptUrl
                if (baseURL != null) {
                    put("baseURL", Json.JsonString(baseURL))
                }
                // With a null scriptUrl or null domains, "baseURL" or "additionalConfigsSelected"
                // is omitted. For example, two domains give a two-element array.
                put("isNative", Json.JsonBoolean(adEnvironment.enabled))
                put("versionConfigCDNFormat", Json.JsonString("38"))
                put("versionScanningScriptAPI", Json.JsonString("38"))
                put("additionalConfigRandom", Json.JsonNumber(adEnvironment.sampleRate))
                val domains = adEnvironment.domains
                if (domains != null) {
                    val values = domains.map { Json.JsonString(it) }
                    val copy = values.toList()
                    put("additionalConfigsSelected", Json.JsonArray(Array<Json>(values.size) { copy[it] }))
                }
                put("environment", Environment.toJson(adEnvironment.environment))
            }
            val sample = Sample("InAppSample", Json.JsonObject(data))
            val werror = Werror.fromSample(sample, baseConfig.reportingContext, instanceId)
            sendErrorReport(werror, baseConfig)
        }
    }
}
