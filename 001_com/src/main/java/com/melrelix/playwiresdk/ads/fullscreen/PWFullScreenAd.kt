/*
 * Manages one full-screen ad unit from setup through load and show. On construction it looks up
 * the ad unit and builds the shared logContext. It then configures a network loader and an
 * analytics tracker. Each load() checks preconditions, stores that load's targeting and runs a
 * PWAdSlot to get a bid. The bid then reaches the loader as a GAM request builder when GAM is one
 * of the loader's networks. Network callbacks arrive through a listener that holds this object
 * weakly. They move loadStatus and are forwarded to Listener and RevenueListener, and subclasses
 * present the ad through show().
 */
package com.melrelix.playwiresdk.ads.fullscreen

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.PWAdMediatorsProviderInterface
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdSize
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PWNotifier
import com.melrelix.playwiresdk.ads.AdLoadStatus
import com.melrelix.playwiresdk.ads.GAMRequestCreator
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.PWError
import com.melrelix.playwiresdk.ads.PWLoadParams
import com.melrelix.playwiresdk.ads.PWTargeting
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidator
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorParams
import com.melrelix.playwiresdk.analytics.AdSlotAnalyticsManager
import com.melrelix.playwiresdk.analytics.AdSlotAnalyticsManagerInterface
import com.melrelix.playwiresdk.analytics.AdSlotState
import com.melrelix.playwiresdk.analytics.ramp.RampAnalyticsLogger
import com.melrelix.playwiresdk.headerbidding.PWAdBid
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import com.melrelix.playwiresdk.headerbidding.PWAdSlot
import com.melrelix.playwiresdk.loader.PWFullScreenAdLoader
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * configurePreconditionValidator is consulted once, during construction, and
 * loadPreconditionValidator on every load call; both receive the current loadStatus, adUnit and
 * mode.
 */
open class PWFullScreenAd(
    context: Context,
    val adUnitName: String,
    val listener: Listener?,
    private val mode: PWAdMode,
    private val configProvider: PWAdConfigurationProviderInterface,
    private val mediatorsProvider: PWAdMediatorsProviderInterface,
    private val adNetworkProvider: PWAdNetworkProviderInterface,
    internal val configurePreconditionValidator: AdPreconditionValidator,
    internal val loadPreconditionValidator: AdPreconditionValidator) {

    /**
     * Resolved once in init from configProvider by adUnitName; it stays null for an unknown name,
     * and then loadAd returns without doing anything.
     */
    var adUnit: PWAdUnit? = null
        private set
    /**
     * Only configure() assigns this, so it stays null when configuration is rejected or the unit
     * is missing, and loadAdSlot and loadAdUnit then mark the load Failed.
     */
    internal var fullScreenAdLoader: PWFullScreenAdLoader? = null
        private set
    /**
     * Moves None -> Prepared in configure(), then Loading -> Loaded or Failed on each load, and
     * back to Prepared once the loaded ad is shown.
     */
    internal var loadStatus = AdLoadStatus.None
    internal var loadTargeting: Map<String, String>? = null
    /**
     * Persistent targeting that is passed to GAMRequestCreator on every load, alongside the
     * per-load loadTargeting.
     */
    val targeting = PWTargeting()
    /**
     * Set when each load starts; the success and failure events report their duration from it, and
     * impression events carry it as well.
     */
    var requestTimestamp: Long = 0
    var revenueListener: RevenueListener? = null
    /**
     * Assigned in init; configure() adds "adNetwork" and each load adds "load targeting". Events
     * get a HashMap copy, so later writes do not change maps already handed out.
     */
    var logContext: MutableMap<String, Any>

    /**
     * Held weakly so this ad does not keep the Context alive; once it is collected, loads end as
     * Failed.
     */
    private val weakContext = WeakReference(context)
    internal var adContent: PWAd? = null
        private set
    private var analyticsManager: AdSlotAnalyticsManagerInterface? = null

    val isLoaded: Boolean
        get() = loadStatus == AdLoadStatus.Loaded

    private fun makeAdPreconditionValidatorParams(): AdPreconditionValidatorParams {
        return AdPreconditionValidatorParams(loadStatus = loadStatus, adUnit = adUnit, mode = mode)
    }

    /**
     * A rejected configuration sets Failed. A permitted one with no adUnit returns early and
     * leaves the status as None.
     */
    private fun configure() {
        if (!configurePreconditionValidator.validate(makeAdPreconditionValidatorParams(), logContext)) {
            loadStatus = AdLoadStatus.Failed
            return
        }
        val adUnit = adUnit ?: return

        val loader = PWFullScreenAdLoader(adUnit, adNetworkProvider)
        loader.setListener(createAdNetworkFullScreenAdListener())
        fullScreenAdLoader = loader

        // Uses the unit's first size or 0x0. The network type is filled in only when the loader
        // has exactly one, because singleOrNull gives null for zero or several.
        val state = AdSlotState(adUnitName, adUnit.gadSizes?.firstOrNull() ?: PWAdSize(0, 0),
            adUnit.mode, loader.adNetworkTypes.singleOrNull(), 0, 0)
        analyticsManager = AdSlotAnalyticsManager(adSlotState = state)
        // For example, a loader with only one network type logs that type's serverName, while one
        // with two types logs "bidding".
        logContext["adNetwork"] = loader.adNetworkTypes.singleOrNull()?.serverName ?: "bidding"

        loadStatus = AdLoadStatus.Prepared
    }

    private fun configureLoadParams(loadParams: PWLoadParams): Boolean {
        // Replaced on every load; a null value drops targeting from the previous load. Entries
        // without a value are left out of the request's targeting.
        loadTargeting = loadParams.targeting?.filterValues { it != null }?.mapValues { it.value!! }
        return true
    }

    fun load() {
        load(PWLoadParams())
    }

    /**
     * Runs the precondition check first, then stores the targeting, then starts the request.
     */
    open fun load(params: PWLoadParams) {
        if (!loadPreconditionValidator.validate(makeAdPreconditionValidatorParams(), logContext)) {
            // A rejected load leaves a loaded or loading ad as it is.
            if (loadStatus == AdLoadStatus.Prepared) loadStatus = AdLoadStatus.Failed
            return
        }
        if (!configureLoadParams(params)) {
            return
        }
        loadAd()
    }

    protected open fun loadAd() {
        val adUnit = adUnit ?: return
        loadAdSlot(adUnit)
    }

    /**
     * Context and loader are checked again here because either may have gone away since
     * configure().
     */
    protected fun loadAdSlot(adUnit: PWAdUnit) {
        val context = weakContext.get()
        val adLoader = fullScreenAdLoader

        if (context == null || adLoader == null) {
            loadStatus = AdLoadStatus.Failed
            return
        }

        RampAnalyticsLogger.shared.updateScreenOrientation(context.resources.configuration.orientation)

        analyticsManager?.trackFullAdLoadStart()
        requestTimestamp = PWNotifier.timestamp()
        // The copy is taken after "load targeting" is written, so the slot's config carries this
        // load's value.
        logContext["load targeting"] = loadTargeting ?: mapOf<String, String>()
        // Copies the map after requestTimestamp is set, so the slot's config carries this load's
        // timestamp.
        val config = HashMap(logContext).also{ it["requestTimestamp"] = requestTimestamp }
        loadStatus = AdLoadStatus.Loading

        val slot = PWAdSlot(adUnit.name, configProvider, analyticsManager).apply {
            logContext = config
        }

        // The slot gets the loader's non-null existing ad contents. Its completion callback passes
        // the slot's bid, which may be null, to loadAdUnit.
        slot.load(context, adLoader.adContents.values.filterNotNull()) {
            analyticsManager?.trackAdNetworkAdLoadStart()
            loadAdUnit(slot.getBid())
        }
    }

    private fun createGAMRequestBuilder(adBid: PWAdBid?): AdManagerAdRequest.Builder {
        // Reuses the bid's builder when there is one, otherwise starts from an empty builder.
        // Mediators configure it before the unit's custom targets, load targeting and persistent
        // targeting are merged in.
        val builder = adBid?.value ?: AdManagerAdRequest.Builder()
        mediatorsProvider.configureRequestBuilder(builder)

        val requestCreator = GAMRequestCreator()
        return requestCreator.builder(builder, adUnit?.customTargets, loadTargeting, targeting)
    }

    private fun loadAdUnit(adBid: PWAdBid?) {
        val context = weakContext.get()
        val networkLoader = fullScreenAdLoader

        if (context == null || networkLoader == null) {
            loadStatus = AdLoadStatus.Failed
            return
        }

        val loadParams = mutableMapOf<String, Any>()
        // Only a loader that includes GAM receives a request builder; any other loader gets an
        // empty parameter map.
        if (networkLoader.adNetworkTypes.contains(PWAdNetworkType.GAM)) {
            loadParams["GAMAdRequestBuilder"] = createGAMRequestBuilder(adBid)
        }
        networkLoader.loadAd(context, loadParams)
    }

    /**
     * loadStatus becomes Loaded before the listener runs, so isLoaded is already true inside
     * onFullScreenAdLoaded.
     */
    protected open fun handleAdLoaded(ad: PWAd) {
        adContent = ad

        analyticsManager?.trackAdNetworkAndFullAdLoadEnd(true)
        loadStatus = AdLoadStatus.Loaded

        logLoadSuccess()

        listener?.onFullScreenAdLoaded(this)
    }

    protected open fun handleAdLoadFailed(error: Error) {
        analyticsManager?.trackAdNetworkAndFullAdLoadEnd(false)
        loadStatus = AdLoadStatus.Failed

        // A null error message is logged as an empty string.
        logLoadFailure(error.message ?: "")

        listener?.onFullScreenAdFailedToLoad(this)
    }

    protected open fun handleFullScreenAdShowed() {
        // Drops the shown content; it is only set again by the next successful load, which the ad
        // is now prepared for.
        adContent = null
        loadStatus = AdLoadStatus.Prepared

        listener?.onFullScreenAdShowedFullScreenContent(this)
    }

    /**
     * A failed show leaves loadStatus and adContent unchanged, so the ad still reports itself as
     * loaded.
     */
    protected open fun handleFullScreenAdShowFailed(error: Error) {
        listener?.onFullScreenAdFailedToShowFullScreenContent(this)
    }

    protected open fun handleFullScreenAdDismissed() {
        listener?.onFullScreenAdDismissedFullScreenContent(this)
    }

    private fun handleFullScreenAdRewarded(type: String, amount: Int) {
        logReward(type, amount)

        listener?.onFullScreenAdReward(this, type, amount)
    }

    private fun handleAdImpression() {
        logImpression()

        listener?.onFullScreenAdImpression(this)
    }

    /**
     * Revenue goes to analytics and to revenueListener only; the main Listener is not told.
     */
    private fun handleAdPaid(revenue: PWAdRevenue) {
        analyticsManager?.trackAdLoadToImpression(revenue.value)

        revenueListener?.onFullScreenAdRevenuePaid(this, revenue)
    }

    /**
     * Subclasses pass their own availability check. When it fails, an adLoadError event is sent
     * and no listener callback runs.
     */
    protected fun show(isAdAvailable: () -> Boolean, presentationHandler: () -> Unit) {
        if (isAdAvailable()) {
            presentationHandler()
        } else {
            PWNotifier.notifyEvent(
                "adLoadError", true, logContext, hashMapOf("error" to "ad internal representation not prepared")
            )
        }
    }

    //region ad network listener handlers
    private fun createAdNetworkFullScreenAdListener(): PWAdNetwork.FullScreenAdListener {
        return object : PWAdNetwork.FullScreenAdListener {
            /**
             * Callbacks that arrive after this ad has been garbage-collected are dropped instead
             * of keeping it alive.
             */
            private val weakThis = WeakReference<PWFullScreenAd>(this@PWFullScreenAd)

            override fun onFullScreenAdShowed() {
                weakThis.get()?.handleFullScreenAdShowed()
            }

            override fun onFullScreenAdShowFailed(error: PWError) {
                weakThis.get()?.handleFullScreenAdShowFailed(error)
            }

            override fun onFullScreenAdDismissed() {
                weakThis.get()?.handleFullScreenAdDismissed()
            }

            override fun onFullScreenAdRewarded(type: String, amount: Int) {
                weakThis.get()?.handleFullScreenAdRewarded(type, amount)
            }

            override fun onAdLoaded(ad: PWAd) {
                weakThis.get()?.handleAdLoaded(ad)
            }

            override fun onAdLoadFailed(error: PWError) {
                weakThis.get()?.handleAdLoadFailed(error)
            }

            /**
             * Click, expand and collapse events are ignored.
             */
            override fun onAdClicked() {}

            override fun onAdExpanded() {}

            override fun onAdCollapsed() {}

            override fun onAdImpression() {
                weakThis.get()?.handleAdImpression()
            }

            override fun onAdPaid(revenue: PWAdRevenue) {
                weakThis.get()?.handleAdPaid(revenue)
            }
        }
    }
    //endregion

    //region log notifications
    private fun logReward(type: String, amount: Int) {
        PWNotifier.notifyEvent(
            "adReward", false, logContext, hashMapOf("type" to type, "amount" to amount)
        )
    }

    private fun logImpression() {
        // Impression, success and failure events add requestTimestamp to their logContext copy,
        // but reward events send logContext without it.
        val config = HashMap(logContext).also { it["requestTimestamp"] = requestTimestamp }
        PWNotifier.notifyEvent("adImpression", false, config,
            hashMapOf("timestamp" to PWNotifier.timestamp()))
    }

    private fun logLoadSuccess() {
        val config = HashMap(logContext).also { it["requestTimestamp"] = requestTimestamp }
        // Duration is the gap between the two PWNotifier timestamps; for example, a request at
        // 1000 that succeeds at 1450 reports 450.
        val timestamp = PWNotifier.timestamp()
        PWNotifier.notifyEvent(
            "adNetworkRequestSuccess", false, config,
            hashMapOf(
                "timestamp" to timestamp,
                "duration" to timestamp - requestTimestamp
            )
        )
    }

    private fun logLoadFailure(message: String) {
        val config = HashMap(logContext).also { it["requestTimestamp"] = requestTimestamp }
        val timestamp = PWNotifier.timestamp()
        PWNotifier.notifyEvent(
            "adNetworkRequestFail", true, config,
            hashMapOf(
                "error" to message,
                "timestamp" to timestamp,
                "duration" to timestamp - requestTimestamp
            )
        )
    }
    //endregion

    interface Listener {
        /**
         * Every callback has an empty default, so an implementer overrides only the ones it needs.
         */
        fun onFullScreenAdLoaded(ad: PWFullScreenAd) {}
        fun onFullScreenAdFailedToLoad(ad: PWFullScreenAd) {}
        fun onFullScreenAdShowedFullScreenContent(ad: PWFullScreenAd) {}
        fun onFullScreenAdFailedToShowFullScreenContent(ad: PWFullScreenAd) {}
        fun onFullScreenAdDismissedFullScreenContent(ad: PWFullScreenAd) {}
        fun onFullScreenAdImpression(ad: PWFullScreenAd) {}
        fun onFullScreenAdReward(ad: PWFullScreenAd, type: String, amount: Int) {}
    }

    interface RevenueListener {
        fun onFullScreenAdRevenuePaid(ad: PWFullScreenAd, revenue: PWAdRevenue) {}
    }

    /**
     * Kotlin runs initializers in declaration order, so placing this block last means weakContext,
     * loadStatus and the other fields exist before configure() runs. logContext must also be
     * assigned before configure() writes to it.
     */
    init {
        adUnit = configProvider.adUnitAt(adUnitName)
        logContext = hashMapOf(
            "adMode" to (adUnit?.mode?.name ?: ""),
            "adName" to (adUnit?.name ?: ""),
            "gadUnitId" to (adUnit?.gadUnitId ?: ""),
            "appLovinUnitId" to (adUnit?.appLovinUnitId ?: ""),
            "config targeting" to (adUnit?.customTargets ?: mapOf<String, Any?>())
        )
        configure()
    }
}
