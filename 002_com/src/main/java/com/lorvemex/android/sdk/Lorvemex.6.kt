package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.net.URISyntaxException
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@LorvemexAPI
class Lorvemex private constructor(
    val webViewClient: LorvemexNativeScanningWebViewClient,
    val settings: Settings,
    var config: ProtectionConfig.ConfigBundle,
    val bridgeNames: MessageKeys
) {
    /**
     * This guards config, scanningScript and installation wherever they are read or replaced
     * together.
     */
    val stateLock = ReentrantLock()

    sealed class Target {
        object NoPlacement : Target()
        class Named(val placementId: String) : Target()
        object AnyPlacement : Target()
    }

    var scanningScript: ScanningScript? = null

    var observer: DetectionObserver? = null
    val slotMatching = SlotMatching.Registry()

    val pendingCallbacks = LinkedHashMap<Any, Any>()

    val registeredSlots = LinkedHashSet<Any>()

    val registeredViews = LinkedHashSet<Any>()

    val mainHandler = Handler(Looper.getMainLooper())

    var refreshTask: ScheduledFuture<*>? = null

    var installation: WebViewHolder? = null

    fun prepareWebView(
        view: WebView, key: HtmlKey,
        content: String
    ): Result.Success<String> {
        // Attach the JavaScript bridge on demand
        view.settings.javaScriptEnabled = true

        view.addJavascriptInterface(WebView_Interface(this, view), MessageKeys.Defaults.shared.javascriptInterfaceName())

        // Ensure that reports are sent out even if the view was only attached after this call
        val weakThis = WeakReference(this)
        val weakWebView = WeakReference(view)

        // An already attached view is scanned right away. Otherwise the scan waits for the attach
        // event.
        if (view.isAttachedToWindow) {
            val unexpected = try {
                weakThis.get()?.let { lorvemex ->
                    weakWebView.get()?.let { webView ->
                        lorvemex.scanWebView(webView, true, null)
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
            // Reporting runs outside the scan's try block, and its own failures are swallowed, so
            // a broken reporter cannot break preparation.
            if (unexpected != null) {
                // Failures while reporting the error are ignored
                try {
                    val baseConfig = stateLock.withLock { config.effective().toProtectionConfig() }
                    Log.e("LorvemexSDK", "Error: <${unexpected.localizedMessage ?: "No description"}>")
                    Werror.fromError(unexpected, baseConfig, instanceId)?.let {
                        sendWerror(it, baseConfig)
                    }
                } catch (ignored: Throwable) {
                }
            }
        } else {
            view.addOnAttachStateChangeListener(AttachReporter(view, this, weakThis, weakWebView))
        }

        // Inject the required scripts into the content
        val injectedContent = key.injectScript(content)

        return Result.Success(injectedContent)
    }

    fun applyConfig(
        configNew: ProtectionConfig.ConfigBundle,
        isInitial: Boolean,
        forceDownload: Boolean,
        callbacks: ScanCallbacks
    ) {
        // Snapshot the previous state and swap in the new configuration
        val (configOld, currentScript, currentInstallation) = stateLock.withLock {
            // Config, script and installation are read and config replaced in one critical
            // section, so every later comparison uses a consistent old state even if another
            // update runs at the same time.
            val snapshot = Triple(config.copy(), scanningScript, installation)
            config = configNew
            snapshot
        }
        val baseNew = configNew.baseConfig
        val baseOld = configOld.baseConfig

        // The update diagnostic is gated by the old config's reporting flag and sent through the
        // old config, but its payload describes the new config.
        if (baseOld.reportsInAppUpdates) {
            val payload = JsonValue.Object(
                mapOf(
                    "configRandom" to JsonValue.Number(jitterT),
                    "additionalConfigsRandomOverride" to JsonValue.Null,
                    "config" to ConfigSerializer.toJson(baseNew)
                )
            )
            val diagnostic = Result.Success(Diagnostic("InAppUpdate", payload)).value
            val werror = Werror.fromInfo(diagnostic, baseNew.reporting, instanceId)
            sendWerror(werror, baseOld)
        }

        val urlResolver = scriptUrlResolver
        val isSampled = baseNew.isSampled
        val isInAppScanningEnabled = baseNew.isInAppScanningEnabled
        val isTimeoutEnabled = baseNew.isTimeoutEnabled
        val isScanningLimited = baseNew.isScanningLimited
        val needsScanning = isTimeoutEnabled || isScanningLimited
        val hasSampling = baseNew.samplingThreshold > 0.0
        val scriptUrl = baseNew.scanningScriptUrl(urlResolver)
        val refreshInterval = baseNew.refreshInterval
        // Scanning needs sampling, in-app scanning, and either a timeout or limited scanning.
        // Hooks, below, need the timeout or a positive sampling threshold instead.
        val scanningEnabled = isSampled && isInAppScanningEnabled && needsScanning
        var compileScript = scanningEnabled
        // An unsampled config never refreshes, whatever interval it declares.
        var refreshSeconds: Double? = if (isSampled) {
            when (refreshInterval) {
                is RefreshInterval.Seconds -> refreshInterval.value
                is RefreshInterval.Disabled -> null
            }
        } else {
            null
        }
        var installHooks = isSampled && isInAppScanningEnabled && (isTimeoutEnabled || hasSampling)

        val disableScanning: Boolean
        val disableScanningLate: Boolean
        val cancelRefresh: Boolean
        val removeHooks: Boolean
        val downloadScript: Boolean
        // On the first config there is nothing to tear down or compare. A download happens exactly
        // when scanning is enabled, and compileScript stays set so the downloaded script gets
        // compiled.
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
            val oldScriptUrl = baseOld.scanningScriptUrl(urlResolver)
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
            val scanningTurnedOff = wasScanningEnabled && !compileScript

            val recompile: Boolean
            val redownload: Boolean
            if (compileScript) {
                // A forced download, or scanning that was previously off, always downloads and
                // compiles again, whatever the URL.
                if (!forceDownload && wasScanningEnabled) {
                    val oldUri = try {
                        Result.Success(oldScriptUrl.toURI())
                    } catch (e: URISyntaxException) {
                        Result.Failure(Error.UpdateScanningScriptURI.make(false, oldScriptUrl, e))
                    }
                    if (oldUri is Result.Failure) {
                        Werror.fromError(oldUri.error, baseOld, instanceId)?.let {
                            sendWerror(it, baseOld)
                        }
                    }
                    val newUri = try {
                        Result.Success(scriptUrl.toURI())
                    } catch (e: URISyntaxException) {
                        Result.Failure(Error.UpdateScanningScriptURI.make(true, scriptUrl, e))
                    }
                    if (newUri is Result.Failure) {
                        Werror.fromError(newUri.error, baseOld, instanceId)?.let {
                            sendWerror(it, baseOld)
                        }
                    }
                    val urlsEqual = when (newUri) {
                        is Result.Success -> when (oldUri) {
                            is Result.Success -> Result.Success(newUri.value == oldUri.value)
                            is Result.Failure -> Result.Failure(oldUri.error)
                        }
                        is Result.Failure -> Result.Failure(newUri.error)
                    }
                    // If either URL fails to parse, the two URLs count as different. That forces a
                    // redownload. The parse failure itself is reported above through the old
                    // config.
                    val sameUrl = when (urlsEqual) {
                        is Result.Success -> urlsEqual.value
                        is Result.Failure -> false
                    }
                    if (sameUrl) {
                        redownload = false
                        // With the same script URL, only a change in the all-WebViews config
                        // source needs a recompile of the cached script.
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

            // An unchanged interval keeps the running task and schedules nothing new. For example,
            // old 30 and new 30 does neither. Old 30 and new 60 cancels and then schedules 60. Old
            // 30 and new null (disabled or unsampled) only cancels.
            if (refreshSeconds == oldRefreshSeconds) {
                cancelRefresh = false
                refreshSeconds = null
            } else {
                cancelRefresh = oldRefreshSeconds != null
            }
            // Hooks are only touched on a transition. Staying hooked or staying unhooked does
            // nothing.
            removeHooks = hadHooks && !installHooks
            installHooks = !hadHooks && installHooks
            disableScanningLate = scanningTurnedOff
            downloadScript = redownload
            disableScanning = scanningTurnedOff
            compileScript = recompile
        }

        if (removeHooks) {
            if (currentInstallation == null) {
                callbacks.deliverUnhookResult(Result.Success(Unit))
            } else {
                val installed = currentInstallation.swizzleInfo
                // This depends on the declaration order of the value returned by
                // Runtime.uninstall. Reordering those constants changes which error is reported.
                val result = when (Runtime.uninstall(installed.hookResult).ordinal) {
                    0 -> Result.Failure(Error.Hook5.make())
                    1 -> Result.Success(Unit)
                    2 -> Result.Failure(Error.Hook6.make())
                    else -> throw NoWhenBranchMatchedException()
                }
                callbacks.deliverUnhookResult(result)
            }
        }
        if (installHooks) {
            // An existing installation is handed back as a success instead of installing the hooks
            // a second time.
            if (currentInstallation == null) {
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
                        SwizzleOutcome(Result.Failure(Error.Hook0.make()), SwizzleInfo(hookResult))
                    is Runtime.HookResult.Incompatible ->
                        SwizzleOutcome(Result.Failure(Error.Hook1.make()), SwizzleInfo(hookResult))
                    is Runtime.HookResult.Installed ->
                        SwizzleOutcome(Result.Success(Unit), SwizzleInfo(hookResult))
                    is Runtime.HookResult.Failed ->
                        SwizzleOutcome(Result.Failure(Error.Hook4.make(hookResult.message)), SwizzleInfo(hookResult))
                }
                when (val result = outcome.result) {
                    is Result.Success -> callbacks.deliverHookResult(Result.Success(WebViewHolder(outcome.swizzleInfo)))
                    is Result.Failure -> callbacks.deliverHookResult(Result.Failure(result.error))
                }
            } else {
                callbacks.deliverHookResult(Result.Success(currentInstallation))
            }
        }
        if (disableScanning) {
            val success = callbacks.lock.withLock { Result.Success(Unit) }
            callbacks.onScanningDisabled.invoke(success)
        }
        if (disableScanningLate) {
            val success = callbacks.lock.withLock { Result.Success(Unit) }
            callbacks.afterScanningDisabled.invoke(success)
        }
        // The pending count is raised before the download starts, so the finish check at the end
        // of this method sees the outstanding download and does not fire onFinished early.
        if (downloadScript) {
            callbacks.lock.withLock {
                callbacks.pendingTasks++
            }
            val recompile = compileScript
            downloadScanningScript(baseNew) { result ->
                onScanningScriptDownloaded(callbacks, this, recompile, configNew, bridgeNames, result)
            }
        } else if (compileScript) {
            // Compiling without a download reuses the script captured in the snapshot. If there is
            // none, the result is an error rather than a skipped step.
            if (currentScript == null) {
                callbacks.deliverScriptResult(Result.Failure(Error.ScanningScriptTemplateMissingUponCompilation.instance))
            } else {
                callbacks.deliverScriptResult(compileScanningScript(currentScript, configNew, bridgeNames))
            }
        }
        if (cancelRefresh) {
            val success = callbacks.lock.withLock { Result.Success(Unit) }
            callbacks.onRefreshCancelled.invoke(success)
        }
        if (refreshSeconds != null) {
            // The fractional part is dropped, so 2.9 seconds becomes 2. Any value below 1 gives 0,
            // which scheduleWithFixedDelay rejects with IllegalArgumentException.
            val period = refreshSeconds.toLong()
            val future = scheduledExecutor.scheduleWithFixedDelay(
                { triggerPeriodicScansIfNecessary(this) }, period, period, TimeUnit.SECONDS
            )
            val scheduled = Result.Success(future)
            val success = callbacks.lock.withLock { Result.Success(scheduled.value) }
            callbacks.onRefreshScheduled.invoke(success)
        }
        val (shouldFinish, result) = callbacks.lock.withLock {
            // The finished flag makes onFinished fire at most once per callbacks object. A later
            // completion path finds it already set.
            val shouldFinish = callbacks.pendingTasks == 0 && !callbacks.finished
            callbacks.finished = callbacks.finished || shouldFinish
            val result = if (callbacks.errors.size > 0) {
                Result.Failure(callbacks.errors.toList())
            } else {
                Result.Success(Unit)
            }
            Pair(shouldFinish, result)
        }
        if (shouldFinish) {
            callbacks.onFinished.invoke(result)
        }
    }

    companion object {
        /**
         * One random id per process, shared by every instance. The long is truncated to its low 32
         * bits.
         */
        val instanceId: UInt = Random().nextLong().toUInt()

        val jitterS: Double = Random().nextDouble()

        val jitterT: Double = Random().nextDouble()

        var instance: Lorvemex? = null

        val scheduledExecutor = Executors.newScheduledThreadPool(0)

        val scriptUrlResolver = ScriptUrlResolver()
    }
}
