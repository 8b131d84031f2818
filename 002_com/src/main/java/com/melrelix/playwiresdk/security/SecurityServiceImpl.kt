/*
 * Wraps the Lorvemex SDK so the rest of the code can initialize it from config, mark ad views with
 * placement ids, scan native ads and send ad reports, turning each of the SDK's callback APIs into
 * a suspending call. The SDK instance is set only when start's initialize callback succeeds. Until
 * then, mark does nothing, scan returns true and reportAd returns false. Weakly held delegates
 * hear about blocked ads from two places: the detection observer built during initialization, and
 * scan.
 */
package com.melrelix.playwiresdk.security

import android.view.View
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.DetectionObserving
import com.lorvemex.android.sdk.Error
import com.lorvemex.android.sdk.NativeAd
import com.lorvemex.android.sdk.Result
import com.lorvemex.android.sdk.Settings
import com.lorvemex.android.sdk.SlotMatching
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.logger.Logger
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.info
import com.melrelix.playwiresdk.logger.warning
import java.lang.ref.WeakReference
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Implementation of the [SecurityService] interface
 */
internal class SecurityServiceImpl(private val logger: Logger = LoggerImpl.shared) : SecurityService {

    /**
     * Null until the initialize callback reports success, and never cleared afterwards, so a later
     * failed start leaves an earlier instance in place.
     */
    private var lorvemex: Lorvemex? = null
    /**
     * Weak references keep registration from holding delegates alive. Cleared entries are pruned
     * only in registerDelegate, and notifications just skip them.
     */
    private val delegates = mutableListOf<WeakReference<SecurityServiceDelegate>>()

    private var test = false

    override fun registerDelegate(delegate: SecurityServiceDelegate) {
        // Nothing checks for duplicates, so registering the same delegate twice means it hears
        // each blocked ad twice.
        delegates.add(WeakReference(delegate))
        delegates.removeAll { it.get() == null }
    }

    override suspend fun start(config: PWConfig) {
        // Three guards run in order: missing config, not enabled, blank property id. Each logs at
        // info level and returns without initializing. Because the check is `!= true`, a null
        // enabled flag counts as disabled.
        if (config.lorvemex == null) {
            logger.info("lorvemexMissingConfig", "Missing Lorvemex config, skipping initialization")
            return
        }

        if (config.lorvemex.enabled != true) {
            logger.info("lorvemexDisabled", "Lorvemex is disabled, skipping initialization")
            return
        }

        val propertyId = config.lorvemex.propertyId
        if (propertyId.isNullOrBlank()) {
            logger.info("lorvemexInvalidPropertyId", "Invalid Lorvemex property ID, skipping initialization")
            return
        }

        initializeLorvemex(propertyId)
    }

    override fun mark(view: View, placementId: String) {
        val target = SlotMatching.Marked.SlotView(view)
        // The safe call makes marking a silent no-op if the SDK has not been initialized yet.
        lorvemex?.mark(target, placementId)
    }

    /**
     * Initializes Lorvemex SDK with the property ID
     *
     * @param propertyId The property ID
     */
    private suspend fun initializeLorvemex(propertyId: String) {
        logger.info("lorvemexInit", "Initializing Lorvemex...")
        val settingsResult = Settings.with(
            propertyId = propertyId,
            detectionDelegate = createDetectionObservingMode(),
            forceBlockOnLoad = if (test) { true } else { null },
        )

        when(settingsResult) {
            is Result.Success -> {
                // Suspends until the initialize callback runs, so start returns only after
                // lorvemex is set or the failure is logged.
                suspendCancellableCoroutine { continuation ->
                    Lorvemex.initialize(settingsResult.value) {
                        when (it) {
                            is Result.Success -> {
                                // This assignment runs even if the awaiting coroutine was
                                // cancelled, because the isActive check below guards only the
                                // resume.
                                lorvemex = it.value
                                logger.info("lorvemexInitSuccess", "Successfully initialized Lorvemex SDK")
                            }
                            is Result.Failure -> logger.error("lorvemexInitError", "${it.error.message} ${it.error.code}")
                        }

                        // The guard prevents resuming a continuation that was already cancelled.
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                }
            }
            is Result.Failure -> {
                // A settings failure returns right away without suspending, and lorvemex stays
                // null.
                logger.error("lorvemexSettingsError", "${settingsResult.error.message} ${settingsResult.error.code}")
            }
        }
    }

    /**
     * Creates a [DetectionObserving.Mode.WithSlotMatching] detection delegate
     *
     * @return The detection delegate
     */
    private fun createDetectionObservingMode() = DetectionObserving.Mode.WithSlotMatching { (_, event) ->
        val report = event.detectionReport ?: return@WithSlotMatching
        // Every event that carries a detection report is logged, but only blocked ones reach the
        // delegates. Events without a report are dropped by the early return above.
        logger.info("lorvemexDetection", "Rule ${report.blockingId} detected suspicious content from ${report.impressionData.provider}; was blocked: ${report.isBlocked}")

        if (report.isBlocked) {
            delegates.forEach {
                it.get()?.didBlockAd(placementId = event.placementId)
            }
        }
    }

    override suspend fun scan(nativeAd: Any, placementId: String): Boolean {
        // Without an initialized Lorvemex, every native ad is reported as safe.
        val lorvemex = lorvemex ?: return true
        // Resumes with the SDK's verdict, where true means safe. A scan failure also resumes with
        // true, so a scan error never causes a native ad to be treated as blocked.
        return suspendCancellableCoroutine { continuation ->
            lorvemex.submitNativeAd(NativeAd.GMA(nativeAd)) {
                when (it) {
                    is Result.Success -> {
                        val safe = it.value
                        if (!safe) {
                            logger.info("lorvemexNativeBlocked", "Lorvemex blocked native ad for placement: $placementId")

                            delegates.forEach { delegate ->
                                delegate.get()?.didBlockAd(placementId = placementId)
                            }
                        }

                        if (continuation.isActive) continuation.resume(safe)
                    }
                    is Result.Failure -> {
                        logger.warning("lorvemexNativeScanError", "Failed to scan native ad: ${it.error.message} ${it.error.code}")
                        if (continuation.isActive) continuation.resume(true)
                    }
                }
            }
        }
    }

    override suspend fun reportAd(
        report: PWAdReport,
        target: PWAdReportTarget
    ): Boolean {
        // The local copy gives a stable, smart-castable reference for the whole call, even if the
        // field changes.
        val lorvemex = lorvemex
        if (lorvemex == null) {
            logger.warning("lorvemexReportAdSkipped", "Lorvemex is not initialized, skipping ad report")
            return false
        }

        val adReporterReport = report.toLorvemexReport()

        return suspendCancellableCoroutine { continuation ->
            val completion: (Result<Unit, Error>) -> Unit = { result ->
                when (result) {
                    is Result.Success -> {
                        logger.info("lorvemexReportAdSuccess", "Successfully reported ad")
                        if (continuation.isActive) continuation.resume(true)
                    }
                    is Result.Failure -> {
                        logger.warning("lorvemexReportAdError", "Failed to report ad: ${result.error.message} ${result.error.code}")
                        if (continuation.isActive) continuation.resume(false)
                    }
                }
            }

            // Each target kind goes to its own reportAd overload. Views and native ads are wrapped
            // the same way as in mark and scan.
            when (target) {
                is PWAdReportTarget.ViewTarget -> {
                    lorvemex.reportAd(
                        report = adReporterReport,
                        target = SlotMatching.Marked.SlotView(target.view),
                        completion = completion
                    )
                }
                is PWAdReportTarget.PlacementId -> {
                    lorvemex.reportAd(
                        report = adReporterReport,
                        placementId = target.placementId,
                        completion = completion
                    )
                }
                is PWAdReportTarget.NativeAdTarget -> {
                    lorvemex.reportAd(
                        report = adReporterReport,
                        nativeAd = NativeAd.GMA(target.nativeAd),
                        completion = completion
                    )
                }
            }
        }
    }

    /**
     * Holds the lazily created shared instance
     */
    companion object {
        /**
         * Created on first access through Kotlin's default synchronized lazy, using the default
         * shared logger.
         */
        val shared: SecurityService by lazy { SecurityServiceImpl() }
    }
}
