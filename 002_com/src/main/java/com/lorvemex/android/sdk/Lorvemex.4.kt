package com.lorvemex.android.sdk

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import java.util.Random
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@LorvemexAPI
class Lorvemex private constructor(
    settings: Settings
) {
    /**
     * Guards config; both readers here take it before touching config.
     */
    private val stateLock = ReentrantLock()
    private lateinit var config: ProtectionConfig.ConfigBundle
    private val settings: Settings
    private var scanningScript: ScanningScript? = null

    private val slotMatching = SlotMatching.SlotRegistry()

    init {
        this.settings = settings
    }

    private fun notifyPlacement(view: WebView, wrapAround: ((placementId: String) -> Unit)?) {
        // Copy the live slots under both locks so the view-tree walk below runs without holding
        // them. Entries whose view has been collected are skipped.
        val slots = slotMatching.lock.withLock {
            val viewToPlacement = slotMatching.viewToPlacement
            val liveSlots = LinkedHashMap<View, String>()
            viewToPlacement.lock.withLock {
                for (entry in viewToPlacement.liveEntries.entries) {
                    val slotView = entry.key.reference.get()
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
            // Only slots in the same window as the web view can contain it.
            val inWindowSlots = slots.filterKeys {
                it.getWindowId() == windowId
            }

            if (inWindowSlots.isEmpty()) {
                null
            } else {
                // Walk up from the web view to the nearest ancestor that carries a placement.
                var parent: View? = view
                // The check starts with the web view itself. The loop ends with null when no
                // ancestor is a registered slot.
                while (parent != null) {
                    val v = inWindowSlots[parent]
                    if (v != null) break
                    parent = parent.getParent() as? View
                }
                parent
            }
        }

        // The lock is taken again because the walk ran unlocked. If the slot's placement is gone
        // by now, there is no match.
        val match = slotMatching.lock.withLock {
            if (containingPlacement != null) {
                linkViews(view, containingPlacement)
                val viewToPlacement = slotMatching.viewToPlacement
                val pid = viewToPlacement.lock.withLock {
                    val found = viewToPlacement.liveEntries[WeakViewKey(containingPlacement)]
                    viewToPlacement.prune()
                    found
                }
                if (pid != null) {
                    // Removing the listeners means each web view's listeners are delivered at most
                    // once.
                    pid to slotMatching.listenersByWebView.remove(view)
                } else {
                    null
                }
            } else {
                null
            }
        }

        // Listeners and wrapAround run on the main thread, after every lock has been released.
        if (match == null) {
            if (wrapAround != null) {
                SdkUtils.postToMainThread {
                    notifyNull(wrapAround)
                }
            }
        } else {
            val placementId = match.first
            val listeners = match.second
            SdkUtils.postToMainThread {
                notifyAllListeners(listeners, wrapAround, placementId)
            }
        }
    }

    internal sealed class Target {
        class Named(val placementId: String) : Target()
        object NoPlacement : Target()
        object AnyPlacement : Target()
    }

    private fun findWebView(root: View): WebView? {
        // Breadth-first search; stops once a second web view makes the match ambiguous.
        val webViews = arrayListOf<WebView>()
        val children = mutableListOf(root)
        // The search stops as soon as a second web view is found, since that already makes the
        // result null.
        while (children.isNotEmpty() && webViews.size < 2) {
            val child = children.removeAt(0)
            if (child is WebView) {
                webViews += child
            } else if (child is ViewGroup) {
                children += child.children
            }
        }

        // Zero web views, or more than one, gives null.
        val webView = if (webViews.size == 1) {
            webViews[0]
        } else {
            null
        }

        // Listeners fire only when root has a placement and the web view has pending listeners. If
        // root has no placement, the listeners stay in place.
        val match = slotMatching.lock.withLock {
            if (webView == null) {
                return@withLock null
            }
            linkViews(webView, root)

            val viewToPlacement = slotMatching.viewToPlacement
            val placement = viewToPlacement.lock.withLock {
                val found = viewToPlacement.liveEntries[WeakViewKey(root)]
                viewToPlacement.prune()
                found
            }
            return@withLock if (placement != null) {
                var out = slotMatching.listenersByWebView.remove(webView)
                if (out == null) {
                    null
                } else {
                    out to placement
                }
            } else {
                null
            }
        }

        if (match != null) {
            val listeners = match.first
            val placementId = match.second
            SdkUtils.postToMainThread {
                fireListeners(listeners, placementId)
            }
        }

        // The web view is returned even when no listener fired.
        return webView
    }

    /**
     * Both directions are written so lookups by view and by placement agree. Rebinding a placement
     * replaces the view stored for it.
     */
    private fun bindPlacement(view: View, placement: String) {
        val viewToPlacement = slotMatching.viewToPlacement
        viewToPlacement.lock.withLock {
            viewToPlacement.liveEntries[WeakViewKey(view)] = placement
            viewToPlacement.prune()
        }
        val placementToView = slotMatching.placementToView
        placementToView.lock.withLock {
            placementToView.liveEntries[placement] = WeakViewRef(view)
            placementToView.prune()
        }
    }

    /**
     * Both callers already hold slotMatching.lock and then take each map lock, the same order used
     * everywhere here.
     */
    private fun linkViews(webView: WebView, root: View) {
        val viewToWebView = slotMatching.viewToWebView
        viewToWebView.lock.withLock {
            viewToWebView.liveEntries[WeakViewKey(root)] = WeakViewRef(webView)
            viewToWebView.prune()
        }
        val webViewToView = slotMatching.webViewToView
        webViewToView.lock.withLock {
            webViewToView.liveEntries[WeakViewKey(webView)] = WeakViewRef(root)
            webViewToView.prune()
        }
    }

    private fun unlinkWebView(webView: WebView) {
        val webViewToView = slotMatching.webViewToView
        val root = webViewToView.lock.withLock {
            // If root has already been collected, its reverse entry is not removed here.
            val removed = webViewToView.liveEntries.remove(WeakViewKey(webView))?.reference?.get()
            webViewToView.prune()
            removed
        }
        if (root != null) {
            val viewToWebView = slotMatching.viewToWebView
            viewToWebView.lock.withLock {
                viewToWebView.liveEntries.remove(WeakViewKey(root))?.reference?.get()
                viewToWebView.prune()
            }
        }
    }

    @LorvemexAPI
    fun submitNativeAd0(nativeAd: NativeAd, completion: Completion<Result<Boolean, Error>>) {
        val handler = CompletionHandler(this, completion)
        try {
            submitNativeAd(this, nativeAd, handler)
        } catch (t: Throwable) {
            // Every throwable reaches the completion as Error.Unexpected. The logging is guarded
            // so a failing Log call cannot skip the handler.
            val err = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $err")
            } catch (ignored: Throwable) {
            }
            handler(Result.Failure(err))
        }
    }

    @LorvemexAPI
    fun mark0(valueToMark: SlotMatching.Marked, withPlacementId: String) {
        // There is no completion here, so failures are logged and sent as a werror instead.
        var error: Error.Unexpected? = null
        try {
            matchSlot(valueToMark, withPlacementId)
        } catch (t: Throwable) {
            error = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (ignored: Throwable) {
            }
        }

        if (error != null) {
            // Any failure here is swallowed, including reading config before it is set, so mark0
            // never throws.
            try {
                val baseConfig = stateLock.withLock {
                    config.snapshot().asBaseConfig()
                }
                val description = error.localizedMessage ?: "No description"
                Log.e("LorvemexSDK", "Error: <$description>")
                val werror = Werror.fromError(error, baseConfig, instanceId)
                if (werror != null) {
                    sendWerror(werror, baseConfig)
                }
            } catch (ignored: Throwable) {
            }
        }
    }

    @LorvemexAPI
    fun reportAd(report: AdReporter.Report, webView: WebView, completion: Completion<Result<Unit, Error>>?) {
        val handler = CompletionHandler(this, completion)
        try {
            reportAd2(report, AdSource.ForWebView(webView), handler)
        } catch (t: Throwable) {
            val err = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $err")
            } catch (ignored: Throwable) {
            }

            handler(Result.Failure(err))
        }
    }

    @LorvemexAPI
    fun reportAd(report: AdReporter.Report, forMarkedItem: SlotMatching.Marked, completion: Completion<Result<Unit, Error>>?) {
        val handler = CompletionHandler(this, completion)
        try {
            reportAd2(report, AdSource.ForMarkedItem(forMarkedItem), handler)
        } catch (t: Throwable) {
            val err = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $err")
            } catch (ignored: Throwable) {
            }

            handler(Result.Failure(err))
        }
    }

    @LorvemexAPI
    fun reportAd(report: AdReporter.Report, forPlacementId: String, completion: Completion<Result<Unit, Error>>?) {
        val handler = CompletionHandler(this, completion)
        try {
            reportAd2(report, AdSource.ForPlacementId(forPlacementId), handler)
        } catch (t: Throwable) {
            val err = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $err")
            } catch (ignored: Throwable) {
            }

            handler(Result.Failure(err))
        }
    }

    @LorvemexAPI
    fun reportAd(report: AdReporter.Report, nativeAd: NativeAd, completion: Completion<Result<Unit, Error>>?) {
        val handler = CompletionHandler(this, completion)
        try {
            reportAd2(report, AdSource.ForNativeAd(nativeAd), handler)
        } catch (t: Throwable) {
            val err = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $err")
            } catch (ignored: Throwable) {
            }

            handler(Result.Failure(err))
        }
    }

    fun resolveContent(
        webView: WebView,
        webViewContentString: String,
        wrapAroundPlacementId: String?
    ): Result<String, Error> {
        val baseConfig = stateLock.withLock {
            config.baseConfig
        }
        val result = prepareHtml(
            wrapAroundPlacementId, false, baseConfig
        )
        return when (result) {
            is Result.Success -> {
                val out = result.value
                // The environment config is sent before the web view is set up, and only when an
                // injector exists.
                out.injector?.let {
                    sendEnvironmentConfig(it, baseConfig)
                }
                when (val injection = out.htmlInjectionResult) {
                    is Result.Success -> {
                        Result.Success(
                            setupWebView(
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

    fun releaseWebView(webView: WebView) {
        cancelOneOffScan(webView, true, null)
    }

    companion object {
        private val instanceId: UInt
        private val jitterQ: Double

        init {
            // Keeps the low 32 bits so the value fits a UInt; for example, 0x1_2345_6789 becomes
            // 0x2345_6789. It is set once per class load and shared by every instance.
            instanceId = (Random().nextLong() and 0xffff_ffffL).toUInt()
            // Lies in [0, 1).
            jitterQ = Random().nextDouble()
        }
    }
}
