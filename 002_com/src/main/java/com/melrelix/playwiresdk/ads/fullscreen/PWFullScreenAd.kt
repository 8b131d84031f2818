/*
 * Wraps one configured full-screen ad unit through loading, showing, event forwarding and ad
 * reporting. The constructor looks up the unit and runs the configure validator. It then builds a
 * PWFullScreenAdLoader whose network listener calls back into this object, and moves loadStatus to
 * Prepared. load() validates, stores the per-load targeting, then runs a header-bidding PWAdSlot;
 * the slot's completion hands its bid to the loader, adding a GAM request builder when GAM is one
 * of the loader's networks. Loader callbacks update loadStatus, analytics and logs before reaching
 * Listener, and show() records the activity used later by reportAd to find a window to report.
 */
package com.melrelix.playwiresdk.ads.fullscreen

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.PWAdMediatorsProviderInterface
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdSize
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.AdLoadStatus
import com.melrelix.playwiresdk.ads.GAMRequestCreator
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.PWLoadParams
import com.melrelix.playwiresdk.ads.PWTargeting
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidator
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorParams
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManager
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotState
import com.melrelix.playwiresdk.analytics.AnalyticsLogger
import com.melrelix.playwiresdk.headerbidding.PWAdBid
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import com.melrelix.playwiresdk.headerbidding.PWAdSlot
import com.melrelix.playwiresdk.loader.PWFullScreenAdLoader
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.info
import com.melrelix.playwiresdk.misc.CurrentActivityTracker
import com.melrelix.playwiresdk.security.AdBlocker
import com.melrelix.playwiresdk.security.AdBlockerDelegate
import com.melrelix.playwiresdk.security.AdBlockerImpl
import com.melrelix.playwiresdk.security.PWAdReport
import com.melrelix.playwiresdk.security.PWAdReportTarget
import com.melrelix.playwiresdk.security.SecurityService
import com.melrelix.playwiresdk.security.SecurityServiceImpl

import java.lang.ref.WeakReference

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Full Screen Ad
 *
 * Used to fetch and show a Full Screen Ad
 */
open class PWFullScreenAd internal constructor(
    context: Context,
    val adUnitName: String,
    val listener: Listener?,
    private val mode: PWAdMode,
    private val configProvider: PWAdConfigurationProviderInterface,
    private val mediatorsProvider: PWAdMediatorsProviderInterface,
    private val adNetworkProvider: PWAdNetworkProviderInterface,
    internal val configurePreconditionValidator: AdPreconditionValidator,
    internal val loadPreconditionValidator: AdPreconditionValidator,
    private val analyticsManager: AnalyticsAdSlotManager,
    private val analyticsLogger: AnalyticsLogger,
    private val adBlocker: AdBlocker = AdBlockerImpl(),
) : AdBlockerDelegate {

    /**
     * Main-dispatcher scope backed by a SupervisorJob, so a failing coroutine from onRequestReload
     * or reportAd does not cancel the other children.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Defaults to the shared instance; reportAd sends its report through whatever this holds when
     * the report coroutine runs.
     */
    internal var securityService: SecurityService = SecurityServiceImpl.shared

    /**
     * Interface definition for a callback to be invoked when an ad is loaded and shown.
     */
    interface Listener {
        /** onFullScreenAdLoaded */
        fun onFullScreenAdLoaded(ad: PWFullScreenAd) {}

        /** onFullScreenAdFailedToLoad */
        fun onFullScreenAdFailedToLoad(ad: PWFullScreenAd, error: PWAdError) {}

        /** onFullScreenAdShowedFullScreenContent */
        fun onFullScreenAdShowedFullScreenContent(ad: PWFullScreenAd) {}

        /** onFullScreenAdFailedToShowFullScreenContent */
        fun onFullScreenAdFailedToShowFullScreenContent(ad: PWFullScreenAd, error: PWAdError) {}

        /** onFullScreenAdDismissedFullScreenContent */
        fun onFullScreenAdDismissedFullScreenContent(ad: PWFullScreenAd) {}

        /** onFullScreenAdImpression */
        fun onFullScreenAdImpression(ad: PWFullScreenAd) {}

        /** onFullScreenAdReward */
        fun onFullScreenAdReward(ad: PWFullScreenAd, type: String, amount: Int) {}

        /** onFullScreenAdClick */
        fun onFullScreenAdClick(ad: PWFullScreenAd) {}
    }

    /**
     * A listener for full screen ad revenue events.
     */
    interface RevenueListener {
        /** Called when ad revenue has been received */
        fun onFullScreenAdRevenuePaid(ad: PWFullScreenAd, revenue: PWAdRevenue) {}
    }

    /**
     * A listener for full screen ad revenue events.
     */
    var revenueListener: RevenueListener? = null

    /**
     * Held weakly so keeping the ad does not keep the Context alive; loadAdSlot and loadAdUnit
     * mark the load Failed if it has been collected.
     */
    private val weakContext: WeakReference<Context> = WeakReference(context)
    /**
     * Null when configProvider has no unit under adUnitName; configure then returns before
     * building a loader, and loadAd returns without changing loadStatus.
     */
    internal val adUnit: PWAdUnit?
    internal var fullScreenAdLoader: PWFullScreenAdLoader? = null
    /**
     * Network ad from the last successful load, set in handleAdLoaded and cleared in
     * handleFullScreenAdShowed.
     */
    internal var adContent: PWAd? = null

    /**
     * Resolves to the activity recorded by show; it is cancelled on each new show, and is
     * cancelled and cleared on dismissal or show failure, so reportAd then finds null or a
     * cancelled deferred.
     */
    private var presentedActivity: Deferred<Activity>? = null
    /**
     * Upper bound on how long reportAd waits for presentedActivity before falling back to the
     * current activity.
     */
    internal var presentedActivityTimeout = PRESENTED_ACTIVITY_TIMEOUT
    /**
     * Goes None to Prepared (or Failed) in configure, to Loading in loadAdSlot, to Loaded or
     * Failed from loader callbacks, and back to Prepared once shown; isLoaded and both validators
     * read it.
     */
    internal var loadStatus: AdLoadStatus = AdLoadStatus.None
    /**
     * Targeting from the last PWLoadParams; it stays after the load, so a reload from
     * onRequestReload and the GAM builder reuse it.
     */
    internal var loadTargeting: Map<String, String>? = null

    /**
     * Target key-value pairs, passed along with the ad request when loading the ad.
     */
    val targeting = PWTargeting()

    // Telemetry
    internal var requestTimestamp: Long = 0L
    /**
     * Base data for every log call; configure adds "adNetwork" and loadAdSlot adds
     * "load-targeting". Helpers copy it before adding per-event keys, so those keys do not build
     * up here.
     */
    internal var logContext: MutableMap<String, Any>

    /**
     * adUnit and logContext must be assigned before configure runs, because configure reads both.
     */
    init {
        adUnit = configProvider.adUnitAt(adUnitName)
        // Missing unit fields log as empty strings or an empty map, so every key is present even
        // without a unit.
        logContext = hashMapOf(
            "adMode" to (adUnit?.mode?.name ?: ""),
            "adName" to (adUnit?.name ?: ""),
            "gadUnitId" to (adUnit?.gadUnitId ?: ""),
            "appLovinUnitId" to (adUnit?.appLovinUnitId ?: ""),
            "config-targeting" to (adUnit?.customTargets ?: emptyMap()),
        )

        // Runs once per instance, so the loader listener, the initial analytics slot state and the
        // ad blocker are set up a single time.
        configure()
    }

    // AVAILABILITY

    /**
     * The status indicating if the ad has been fetched.
     * @return `true` if the ad is ready to show, `false` otherwise
     */
    fun isLoaded(): Boolean = loadStatus == AdLoadStatus.Loaded

    // VALIDATION

    private fun makeAdPreconditionValidatorParams(): AdPreconditionValidatorParams {
        // Built fresh on each call, so the validators judge against the loadStatus current at that
        // moment.
        return AdPreconditionValidatorParams(
            loadStatus = loadStatus,
            adUnit = adUnit,
            mode = mode,
        )
    }

    // LOAD

    private fun configure() {
        // On failure the status becomes Failed and no loader is built; later loads reach
        // loadAdSlot only through a passing load validator.
        when (configurePreconditionValidator.validate(
            adPreconditionParams = makeAdPreconditionValidatorParams(),
            logContext = logContext,
        )) {
            is AdPreconditionResult.Failure -> {
                loadStatus = AdLoadStatus.Failed
                return
            }

            else -> {}
        }

        // A passing validator with no unit leaves loadStatus at None and no loader.
        val currentAdUnit = adUnit ?: return

        val fullScreenAdLoader = PWFullScreenAdLoader(
            adUnit = currentAdUnit,
            adNetworkProvider = adNetworkProvider,
        )

        fullScreenAdLoader.listener = createAdNetworkFullScreenAdListener()
        this.fullScreenAdLoader = fullScreenAdLoader

        // Example: a unit without gadSizes reports size 0x0; adNetworkType is null unless the
        // loader has exactly one network type.
        val initialAdSlotState = AnalyticsAdSlotState(
            adUnitAlias = adUnitName,
            adSize = currentAdUnit.gadSizes?.firstOrNull() ?: PWAdSize(0, 0),
            adMode = currentAdUnit.mode,
            adNetworkType = fullScreenAdLoader.adNetworkTypes.singleOrNull(),
            refreshCount = 0,
            refreshInterval = 0,
        )

        analyticsManager.setAdSlotState(initialAdSlotState)

        adBlocker.delegate = this
        // Passing this as delegate makes onRequestReload the path by which the blocker asks for a
        // new load.
        adBlocker.start(target = null)

        // Example: a loader with only GAM logs GAM's serverName; zero or several types log
        // "bidding".
        logContext["adNetwork"] =
            fullScreenAdLoader.adNetworkTypes.singleOrNull()?.serverName ?: "bidding"

        loadStatus = AdLoadStatus.Prepared
    }

    private fun configureLoadParams(params: PWLoadParams): Boolean {
        // Replaces the previous load's targeting, with null when the params carry none.
        loadTargeting = params.targeting

        return true
    }

    /**
     * Requests a new ad to be loaded.
     */
    fun load() {
        load(params = PWLoadParams())
    }

    /**
     * Requests a new ad to be loaded with params
     * @param params - custom params for loading ad
     */
    open fun load(params: PWLoadParams) {
        // The validator sees the current loadStatus, so repeated or in-flight loads can be
        // rejected here; a rejected load leaves a loaded or loading ad as it is.
        when (val loadPrecondition = loadPreconditionValidator.validate(
            adPreconditionParams = makeAdPreconditionValidatorParams(),
            logContext = logContext,
        )) {
            is AdPreconditionResult.Failure -> {
                // Example: a rejected load on a Prepared ad sets Failed, while None, Loading and
                // Loaded stay as they are; the listener is told in every rejected case.
                if (loadStatus == AdLoadStatus.Prepared) loadStatus = AdLoadStatus.Failed
                listener?.onFullScreenAdFailedToLoad(
                    ad = this,
                    error = PWAdError(PWAdErrorCode.PRECONDITION_FAILED, loadPrecondition.errorData),
                )
                return
            }

            else -> {}
        }

        if (!configureLoadParams(params = params)) {
            return
        }

        loadAd()
    }

    /**
     * Requests a new ad to be loaded.
     */
    protected open fun loadAd() {
        // Open so subclasses can change the load step; onRequestReload also enters here directly.
        loadAdSlot(adUnit = adUnit ?: return)
    }

    protected fun loadAdSlot(adUnit: PWAdUnit) {
        // Missing loader or collected context sets Failed without any Listener callback.
        val context = weakContext.get()
        val fullScreenAdLoader = fullScreenAdLoader ?: run {
            loadStatus = AdLoadStatus.Failed
            return
        }

        if (context == null) {
            loadStatus = AdLoadStatus.Failed
            return
        }

        // Orientation is recorded before the load-start event so analytics for this load carry it.
        analyticsLogger.setScreenOrientation(
            screenOrientation = context.resources.configuration.orientation,
        )

        // Start event
        analyticsManager.trackFullAdLoadStart()

        // Logging
        requestTimestamp = System.currentTimeMillis()
        // Shallow copy taken after this load's "load-targeting" is added, so slot logs carry it
        // as the later success, failure and impression logs do.
        logContext["load-targeting"] = loadTargeting ?: emptyMap<String, String>()
        val slotContext = HashMap(logContext).apply {
            this["requestTimestamp"] = requestTimestamp
        }

        // Set before the slot starts so a load call during bidding sees Loading in the validator.
        loadStatus = AdLoadStatus.Loading

        val adSlot = PWAdSlot(
            adUnitName = adUnit.name,
            configProvider = configProvider,
            analyticsManager = analyticsManager,
        )
        // The slot logs with the copy, so later changes to logContext do not reach this load's
        // slot logs.
        adSlot.logContext = slotContext

        // The slot bids across the loader's ad contents; its completion then reads adSlot.bid,
        // which may be null.
        adSlot.load(
            context = context,
            adContents = fullScreenAdLoader.adContents.values.toList(),
        ) {
            analyticsManager.trackAdNetworkAdLoadStart()
            loadAdUnit(adSlot.bid)
        }
    }

    private fun createGAMRequestBuilder(adBid: PWAdBid?): AdManagerAdRequest.Builder {
        // A bid's builder is reused when present so what the bid put on it is kept; otherwise a
        // fresh builder is used. Mediators configure it before GAMRequestCreator merges unit, load
        // and instance targeting.
        val requestBuilder = (adBid?.value ?: AdManagerAdRequest.Builder())
            .also { mediatorsProvider.configureRequestBuilder(requestBuilder = it) }

        return GAMRequestCreator().builder(
            adRequestBuilder = requestBuilder,
            adUnitTargeting = adUnit?.customTargets,
            loadTargeting = loadTargeting,
            targeting,
        )
    }

    /**
     * Runs from the slot's completion, so the context and loader are checked again here rather
     * than trusted from loadAdSlot.
     */
    private fun loadAdUnit(adBid: PWAdBid?) {
        val context = weakContext.get()
        val fullScreenAdLoader = fullScreenAdLoader ?: run {
            loadStatus = AdLoadStatus.Failed
            return
        }

        if (context == null) {
            loadStatus = AdLoadStatus.Failed
            return
        }

        val adNetworkExtras = mutableMapOf<String, Any>()

        // Only GAM gets an extras entry; loaders without GAM receive an empty map.
        if (fullScreenAdLoader.adNetworkTypes.contains(PWAdNetworkType.GAM)) {
            adNetworkExtras["GAMAdRequestBuilder"] = createGAMRequestBuilder(adBid)
        }

        fullScreenAdLoader.loadAd(context, adNetworkExtras)
    }

    // SHOW

    /**
     * Internal methods with common 'show options' logic needed ad formats to implement
     * their .show methods
     * @param isAdAvailable - the lambda to check if ad is available
     * @param presentationHandler - the lambda to handle presentation
     */
    protected fun show(
        isAdAvailable: () -> Boolean,
        presentationHandler: () -> Unit,
    ) {
        // Unavailability is reported through the show-failure callback, and the previous
        // presentedActivity is left untouched.
        if (!isAdAvailable()) {
            LoggerImpl.shared.error(
                event = "adLoad",
                message = "ad internal representation not prepared",
                data = logContext,
            )
            listener?.onFullScreenAdFailedToShowFullScreenContent(ad = this, error = PWAdError(PWAdErrorCode.DISPLAY_ERROR))
            return
        }

        // remember the activity the ad gets presented in, used when reporting the ad
        presentedActivity?.cancel()
        // Taken before presentationHandler runs so the activity resumed by the presentation can be
        // captured.
        presentedActivity = CurrentActivityTracker.nextResumedActivity()

        // Present the ad
        presentationHandler()
    }

    // EVENTS

    internal open fun handleAdLoaded(ad: PWAd) {
        // adContent and Loaded are set before the listener call, so a listener that checks
        // isLoaded or shows at once sees the ad ready.
        adContent = ad
        analyticsManager.trackAdNetworkAndFullAdLoadEnd(success = true, source = ad.source)
        loadStatus = AdLoadStatus.Loaded
        // Logging
        logLoadSuccess()

        listener?.onFullScreenAdLoaded(ad = this)
    }

    internal open fun handleAdLoadFailed(error: PWAdError) {
        analyticsManager.trackAdNetworkAndFullAdLoadEnd(success = false)
        // Listener is told after status and analytics are updated, so it may call load again from
        // the callback.
        loadStatus = AdLoadStatus.Failed

        // Logging
        logLoadFailure(error = error.message ?: "")

        listener?.onFullScreenAdFailedToLoad(this, error)
    }

    internal open fun handleFullScreenAdShowed() {
        // Cleared once shown, so the same content cannot be presented twice; the ad is then
        // prepared to be loaded again.
        adContent = null
        loadStatus = AdLoadStatus.Prepared
        listener?.onFullScreenAdShowedFullScreenContent(ad = this)
    }

    internal open fun handleFullScreenAdShowFailed(error: PWAdError) {
        // Cancelling wakes any reportAd waiting on the deferred, which then completes with false.
        presentedActivity?.cancel()
        presentedActivity = null
        listener?.onFullScreenAdFailedToShowFullScreenContent(ad = this, error = error)
    }

    internal open fun handleFullScreenAdDismissed() {
        presentedActivity?.cancel()
        presentedActivity = null
        listener?.onFullScreenAdDismissedFullScreenContent(ad = this)
    }

    private fun handleFullScreenAdRewarded(type: String, amount: Int) {
        logReward(type, amount)
        listener?.onFullScreenAdReward(this, type, amount)
    }

    private fun handleAdImpression() {
        logImpression()
        listener?.onFullScreenAdImpression(ad = this)
    }

    private fun handleAdClicked() {
        analyticsManager.trackAdClick()
        listener?.onFullScreenAdClick(this)
    }

    private fun handleAdPaid(revenue: PWAdRevenue) {
        analyticsManager.trackAdLoadToImpression(revenue = revenue.value)
        revenueListener?.onFullScreenAdRevenuePaid(ad = this, revenue = revenue)
    }

    private fun createAdNetworkFullScreenAdListener(): PWAdNetwork.FullScreenAdListener {
        return object : PWAdNetwork.FullScreenAdListener {
            /**
             * Held weakly so the loader keeping this listener does not keep the ad alive; events
             * arriving after the ad is collected are dropped.
             */
            private val weakThis = WeakReference(this@PWFullScreenAd)
            override fun onFullScreenAdShowed() {
                weakThis.get()?.handleFullScreenAdShowed()
            }

            override fun onFullScreenAdShowFailed(error: PWAdError) {
                weakThis.get()?.handleFullScreenAdShowFailed(error)
            }

            override fun onFullScreenAdDismissed() {
                weakThis.get()?.handleFullScreenAdDismissed()
            }

            override fun onFullScreenAdRewarded(type: String, amount: Int) {
                weakThis.get()?.handleFullScreenAdRewarded(type, amount)
            }

            override fun onAdLoaded(ad: PWAd) {
                weakThis.get()?.handleAdLoaded(ad = ad)
            }

            override fun onAdLoadFailed(error: PWAdError) {
                weakThis.get()?.handleAdLoadFailed(error)
            }

            override fun onAdClicked() {
                weakThis.get()?.handleAdClicked()
            }

            override fun onAdExpanded() {
                // NO OP for the Full Screen ad
            }

            override fun onAdCollapsed() {
                // NO OP for the Full Screen ad
            }

            override fun onAdImpression() {
                weakThis.get()?.handleAdImpression()
            }

            override fun onAdPaid(revenue: PWAdRevenue) {
                weakThis.get()?.handleAdPaid(revenue)
            }
        }
    }

    // LOGGING HELPER

    private fun logReward(type: String, amount: Int) =
        LoggerImpl.shared.info(
            event = "adReward",
            data = this.logContext + mapOf(
                "type" to type,
                "amount" to amount,
            ),
        )

    /**
     * Logs a copy of logContext with the load's requestTimestamp plus the impression time; unlike
     * the load logs it adds no duration.
     */
    private fun logImpression() = LoggerImpl.shared.info(
        event = "adImpression",
        data = HashMap(this.logContext).apply {
            this["requestTimestamp"] = requestTimestamp
        } + run {
            val timestamp = System.currentTimeMillis()
            mapOf(
                "timestamp" to timestamp,
            )
        },
    )

    private fun logLoadSuccess() {
        val context = HashMap(logContext).apply {
            this["requestTimestamp"] = requestTimestamp
        }

        val timestamp = System.currentTimeMillis()
        // Example: request at 1000 ms and success at 1750 ms gives a duration of 750.
        val duration = timestamp - requestTimestamp

        LoggerImpl.shared.info(
            event = "adNetworkRequestSuccess",
            data =
            context +
                mapOf(
                    "timestamp" to timestamp,
                    "duration" to duration,
                ),
        )
    }

    private fun logLoadFailure(error: String) {
        val context = HashMap(logContext).apply {
            this["requestTimestamp"] = requestTimestamp
        }

        val timestamp = System.currentTimeMillis()
        // A failure before loadAdSlot set requestTimestamp would measure from 0, since it starts
        // at 0L.
        val duration = timestamp - requestTimestamp
        LoggerImpl.shared.error(
            event = "adNetworkRequestFail",
            message = error,
            data =
            context +
                mapOf(
                    "timestamp" to timestamp,
                    "duration" to duration,
                ),
        )
    }

    // ADBLOCKER

    /**
     * Request reload of the current ad
     */
    override fun onRequestReload() {
        // The reload runs on the main thread and calls loadAd without the load validator, reusing
        // the stored loadTargeting.
        mainScope.launch {
            loadAd()
        }
    }

    // REPORT AD

    /**
     * Report the currently presented ad
     * @param report the report
     * @param completion the result of the report, false if no presented ad view was found or the report failed
     */
    fun reportAd(
        report: PWAdReport,
        completion: (Boolean) -> Unit,
    ) {
        // Example: after a dismissal the field is null, so completion gets false at once without
        // launching.
        val presentedActivity = presentedActivity ?: run {
            completion(false)
            return
        }

        mainScope.launch {
            // getCompleted is only valid once the deferred has completed. Otherwise it waits up to
            // presentedActivityTimeout off the main thread, and a timeout yields null.
            // A dismissal or show failure meanwhile cancels the deferred: nothing is left to
            // report, so this completes with false.
            val activity = try {
                if (presentedActivity.isCompleted) {
                    presentedActivity.getCompleted()
                } else {
                    withContext(Dispatchers.Default) {
                        withTimeoutOrNull(presentedActivityTimeout) {
                            presentedActivity.await()
                        }
                    }
                }
            } catch (e: CancellationException) {
                completion(false)
                return@launch
            } ?: CurrentActivityTracker.activity

            // The whole window's decor view is the report target, not a specific ad view.
            val view = activity
                ?.window
                ?.decorView
            if (view == null) {
                completion(false)
                return@launch
            }

            val success = securityService.reportAd(
                report = report,
                target = PWAdReportTarget.ViewTarget(view = view),
            )
            // Called on the main thread, since the coroutine resumes on mainScope after
            // withContext returns.
            completion(success)
        }
    }

    // CONSTANTS

    private companion object {
        /**
         * Default for presentedActivityTimeout; tests or callers inside the module can change the
         * field per instance.
         */
        val PRESENTED_ACTIVITY_TIMEOUT = 2.seconds
    }
}
