package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.util.Random
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@LorvemexAPI
class Lorvemex {
    private val stateLock = ReentrantLock()

    internal lateinit var configHolder: ExchangeInfo.Holder

    internal var observer: ScanningObserver? = null

    private val slotMatching = SlotMatching.SlotRegistry()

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
        scriptId: String,
        willScanOnViewability: Boolean,
        exchangeInfo: ExchangeInfo,
    ): Result<ProtectionConfig, Error> {
        // Disabled checks come first: the whole exchange being off reports LorvemexDisabled even
        // when in-app is also off. Otherwise the result is always Success, and its parts carry
        // separate outcomes.
        val result: Result<ProtectionConfig, Error> =
            if (!exchangeInfo.enabled) {
                Result.Failure(Error.LorvemexDisabled)
            } else if (!exchangeInfo.inAppEnabled) {
                Result.Failure(Error.IntegrationDisabled)
            } else {
                // One draw in [0, 1) per call. With a threshold of 0.25, about a quarter of calls
                // are sampled. A threshold of 0 never samples, and a threshold of 1 or more always
                // does.
                val random = Random().nextDouble()
                val isSampled: Boolean
                val isScanningEnabled: Boolean
                if (willScanOnViewability) {
                    // Sampling and scanning are decided independently. A target can be scanned
                    // without being sampled, and the reverse.
                    isSampled = random < exchangeInfo.viewabilityThreshold
                    isScanningEnabled = exchangeInfo.viewabilityScanningEnabled
                } else {
                    isSampled = random < exchangeInfo.samplingThreshold
                    isScanningEnabled = exchangeInfo.scanningEnabled
                }

                // A target that is not sampled still succeeds, but with a null sdkConfig.
                val sdkConfig = if (isSampled) {
                    SdkConfig(
                        scriptId,
                        willScanOnViewability,
                        jitterT,
                        exchangeInfo.integrationNames,
                        Environment.current,
                    )
                } else {
                    null
                }

                val scanningResult: Result<ScanSettings, Error> =
                    if (isScanningEnabled) {
                        val memoryUsage = Runtime.memoryUsage(ContextProvider.applicationContext())
                        val virtualMemory = memoryUsage.virtualMemory
                        val deviceMemory = memoryUsage.deviceMemory

                        // Defaults never counts as exceeded. A null reading never counts as
                        // exceeded. Reaching the limit exactly counts, because the check is >=.
                        val virtualMemoryExceeded = when (val limit = exchangeInfo.virtualMemoryThreshold) {
                            ThresholdLimit.Defaults -> false
                            is ThresholdLimit.NumberValue -> virtualMemory != null && virtualMemory >= limit.number
                        }
                        val deviceMemoryExceeded = when (val limit = exchangeInfo.deviceMemoryThreshold) {
                            ThresholdLimit.Defaults -> false
                            is ThresholdLimit.NumberValue -> deviceMemory != null && deviceMemory >= limit.number
                        }

                        if (!virtualMemoryExceeded && !deviceMemoryExceeded) {
                            // Targets are only filtered when not scanning on viewability
                            val isTargetAllowed = if (willScanOnViewability) {
                                true
                            } else {
                                val defaultAllowed: Boolean
                                val primary: TargetMatcher
                                val secondary: TargetMatcher
                                // The primary list overrides the default only for ids it matches
                                // and the secondary list does not. With
                                // INCLUDE_ALL_EXCLUDE_PROVIDED, an id in both lists stays allowed.
                                // Under the other policy, an id in both lists stays excluded.
                                when (exchangeInfo.environmentPolicy) {
                                    EnvironmentPolicy.INCLUDE_ALL_EXCLUDE_PROVIDED -> {
                                        defaultAllowed = true
                                        primary = exchangeInfo.environmentExclude
                                        secondary = exchangeInfo.environmentInclude
                                    }
                                    EnvironmentPolicy.EXCLUDE_ALL_INCLUDE_PROVIDED -> {
                                        defaultAllowed = false
                                        primary = exchangeInfo.environmentInclude
                                        secondary = exchangeInfo.environmentExclude
                                    }
                                }
                                if (primary.matches(scriptId) && !secondary.matches(scriptId)) {
                                    !defaultAllowed
                                } else {
                                    defaultAllowed
                                }
                            }

                            if (isTargetAllowed) {
                                // The observer is read under stateLock and then used after the
                                // lock is released. A change made after this read does not affect
                                // this call.
                                val currentObserver = stateLock.withLock { observer }
                                val scanningConfigResult: Result<ScanningConfig, Error.ScanningNotAvailableUponIntegration> =
                                    if (currentObserver == null) {
                                        Result.Failure(Error.ScanningNotAvailableUponIntegration)
                                    } else {
                                        Result.Success(currentObserver.compiledScript)
                                    }

                                when (scanningConfigResult) {
                                    is Result.Success ->
                                        Result.Success(ScanSettings(scanningConfigResult.value.text))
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

                Result.Success(ProtectionConfig(sdkConfig, scanningResult))
            }
        return result
    }

    internal fun checkSlotMatching(view: WebView, willBeReScanned: Boolean, callback: (String) -> Unit) {
        // configHolder is lateinit, so it must be set before this runs or the access throws.
        val baseConfig = stateLock.withLock { configHolder.baseConfig }
        val registry = slotMatching
        val result: Result<Boolean, Error> = when (baseConfig.slotMatching) {
            OnOff.OFF -> Result.Failure(Error.SlotMatchingDisabled)
            OnOff.ON ->
                registry.lock.withLock {
                    // A view that will be re-scanned is registered and scanned now. Otherwise it
                    // is scanned only if it was not already registered. When slot matching is OFF,
                    // no scan is posted.
                    if (willBeReScanned) {
                        registerWebView(view)
                        Result.Success(false)
                    } else {
                        val webViews = registry.registeredWebViews
                        // Nested locking order is the registry lock, then the map's own lock.
                        // resolveTarget takes them in the same order.
                        val registered = webViews.lock.withLock {
                            // A lookup yields null both when the key is missing and when the
                            // entry's get() returns null. Stale entries are pruned only after the
                            // read.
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
                // Scanning is posted to the main thread rather than run on the calling thread.
                MainThread.handler.post { scanView(view, callback) }
            }
        }
    }

    internal fun resolveTarget(
        target: SlotMatching.SlotRegistry.ErrorTarget,
        callback: (Result<WebView, Error>) -> Unit,
    ) {
        val baseConfig = stateLock.withLock { configHolder.baseConfig }
        val adTarget: AdTarget = when (baseConfig.slotMatching) {
            OnOff.OFF -> AdTarget.ErrorTarget(Error.SlotMatchingDisabled)
            OnOff.ON -> {
                val registry = slotMatching
                // Every branch decides its target under the registry lock. All posting and
                // callback work happens after the lock is released.
                registry.lock.withLock {
                    when (target) {
                        is SlotMatching.SlotRegistry.ErrorTarget.SlotViewTarget -> {
                            val slotView = target.webViewId
                            val placementId = target.providedPlacementId
                            registerSlotView(slotView, placementId)
                            val webViews = registry.webViewsBySlotView
                            val webView = webViews.lock.withLock {
                                val found = webViews.entries[WeakViewKey(slotView)]?.view?.get()
                                webViews.removeStaleEntries()
                                found
                            }
                            if (webView == null) {
                                AdTarget.SlotViewTarget(slotView)
                            } else {
                                // Pending listeners are removed as they are taken, so this path
                                // fires them at most once per web view.
                                val listeners = slotMatching.pendingListeners.remove(webView)
                                AdTarget.PlacementWebViewTarget(webView, listeners, placementId)
                            }
                        }
                        is SlotMatching.SlotRegistry.ErrorTarget.WebViewTarget -> {
                            val slotView = target.webView
                            val webViews = registry.webViewsBySlotView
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
                            val placementId = target.providedPlacementId
                            val views = registry.viewsByPlacementId
                            val slotView = views.lock.withLock {
                                val found = views.entries[placementId]?.view?.get()
                                views.removeStaleEntries()
                                found
                            }
                            // A placement id that has no live slot view is a hard error. It does
                            // not become a deferred wait.
                            if (slotView == null) {
                                AdTarget.ErrorTarget(
                                    Error.SlotNotMatchesGivenPlacementId.fromPlacementId(placementId)
                                )
                            } else {
                                val webViews = registry.webViewsBySlotView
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

        // A null result means the callback will come later, from awaitWebView on the main thread.
        // Every other outcome calls back on the caller's thread.
        val result: Result<WebView, Error>? = when (adTarget) {
            is AdTarget.SlotViewTarget -> {
                val slotView = adTarget.view
                MainThread.handler.post { awaitWebView(slotView, callback) }
                null
            }
            is AdTarget.WebViewTarget -> {
                Result.Success(adTarget.webView)
            }
            is AdTarget.PlacementWebViewTarget -> {
                val webView = adTarget.webView
                val listeners = adTarget.listeners
                val providedPlacementId = adTarget.providedPlacementId
                if (listeners != null) {
                    // The listeners are fired asynchronously. The callback below can run before
                    // they do.
                    MainThread.handler.post { fireListeners(listeners, providedPlacementId) }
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

    companion object {
        /**
         * Drawn once per process and shared by every SdkConfig built afterwards.
         */
        internal val jitterT = Random().nextDouble()

        internal val mainHandler = Handler(Looper.getMainLooper())

        internal val samplingSeed = SamplingSeed()

        internal val samplingSeedSource = SamplingSeedSource()
    }
}
