/*
 * Base view for ads shown inside a layout: it looks up an ad unit by name, checks preconditions,
 * runs a bidding slot, and then lets a subclass load the network view. Setting adUnitName calls
 * configureView, which builds the loader, the analytics manager and the log context, and moves
 * loadStatus from None to Prepared. load() then creates the inner view, sets Loading and calls
 * loadAdSlot, whose slot callback hands the bid to loadInnerAdView. Network callbacks come back
 * through the listener adapters to the handle* methods. These update loadStatus, notify listeners
 * and schedule the next auto refresh, which waits while the lifecycle owner is paused.
 */
package com.melrelix.playwiresdk.ads.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiremobile.rendering.PMAdViewPresenter
import com.melrelix.playwiremobile.rendering.PMAdViewPresenterViewHolder
import com.melrelix.playwiresdk.PWAdMediatorsProviderInterface
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdSize
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PWNotifier
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.R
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
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorImpl
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorParams
import com.melrelix.playwiresdk.ads.preconditions.AdRefreshCountPrecondition
import com.melrelix.playwiresdk.ads.preconditions.AdRefreshTimePrecondition
import com.melrelix.playwiresdk.ads.preconditions.AdUnitManualRefreshPrecondition
import com.melrelix.playwiresdk.analytics.AdSlotAnalyticsManager
import com.melrelix.playwiresdk.analytics.AdSlotAnalyticsManagerInterface
import com.melrelix.playwiresdk.analytics.AdSlotState
import com.melrelix.playwiresdk.analytics.ramp.RampAnalyticsLogger
import com.melrelix.playwiresdk.headerbidding.PWAdBid
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import com.melrelix.playwiresdk.headerbidding.PWAdSlot
import com.melrelix.playwiresdk.loader.PWViewAdLoader
import com.melrelix.playwiresdk.dpToPx
import com.melrelix.playwiresdk.setSize
import java.lang.ref.WeakReference

/**
 * Subclasses supply the inner view, its loading, its destruction and the expected ad mode; this
 * class owns status, refresh timing, logging and listener dispatch.
 */
abstract class PWViewAd : LinearLayout, PMAdViewPresenterViewHolder, DefaultLifecycleObserver {
    /**
     * The three providers default to the PlaywireSDK views; being internal vars, they can be
     * swapped within the module, but only before configureView reads them.
     */
    internal var configProvider: PWAdConfigurationProviderInterface = PlaywireSDK.asPWAdUnitConfigurationProviderInterface
    internal var mediatorsProvider: PWAdMediatorsProviderInterface = PlaywireSDK.asPWAdMediatorsProviderInterface
    internal var adNetworkProvider: PWAdNetworkProviderInterface = PlaywireSDK.asPWAdNetworkProviderInterface

    /**
     * Holds at most what it was asked to schedule; invalidateLoad is called before every slot
     * load, on destroy and when presentation starts, so a stale timer does not fire a second load.
     */
    internal var autoRefreshService: PWViewAdAutoRefreshServiceInterface = PWViewAdAutoRefreshService()
    
    /**
     * Checked in configureView; on failure loadStatus becomes Failed and no loader is built.
     */
    internal var configurePreconditionValidator: AdPreconditionValidator =
        AdPreconditionValidatorFactory.create(AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE)
    /**
     * Checked on every load(); on failure loadStatus becomes Failed and nothing is requested.
     */
    internal var loadPreconditionValidator: AdPreconditionValidator =
        AdPreconditionValidatorFactory.create(AdPreconditionValidatorFactory.ValidationType.AD_VIEW_LOAD)
    /**
     * Refresh checks use manualRefreshTimestamp and manualRefreshCount; a failed check makes
     * refresh() return without changing loadStatus, unlike the configure and load validators.
     */
    internal var refreshPreconditionValidator: AdPreconditionValidator =
        AdPreconditionValidatorImpl(
            preconditions = listOf(
                AdUnitManualRefreshPrecondition(),
                AdRefreshTimePrecondition(),
                AdRefreshCountPrecondition()
            ),
            errorMessageKey = "adRefreshError"
        )
    /** Ad Unit name used to lookup AdUnit provided by [PWAdConfigurationProviderInterface]  */
    var adUnitName: String? = null
        /** Ad Unit name can be set only once in the beginning or from the layout (XML), meaning that
         * ad unit value cannot be changed after the first load.
         */
        set(value) {
            // Accepts a value only while loadStatus is None, so the first non-null name wins. Once
            // configureView moves the status to Prepared or Failed, later assignments are silently
            // ignored, and null is always ignored.
            if (loadStatus == AdLoadStatus.None && value != null) {
                field = value
                // Ensure Ad internal representation is prepared
                configureView()
            }
        }
    /** Autoload status set only via layout XML */
    internal var autoload = false

    /**
     * Filled by configureView from configProvider; stays null when the lookup finds nothing.
     */
    var adUnit: PWAdUnit? = null
        private set

    /** Delegate responsible for executing ad requests */
    internal var viewAdLoader: PWViewAdLoader? = null
        /**
         * Built only when configuration passes; its listener and size manager route network events
         * back into this view.
         */
        private set

    /**
     * Per-load targeting from PWLoadParams, merged into the GAM request after the ad unit's own
     * custom targets.
     */
    private var loadTargeting: Map<String, String>? = null
    /** An object used for setting targeting parameters of an ad request [PWTargeting].  */
    val targeting = PWTargeting()

    /** Listener for Ad load status callbacks [Listener]  */
    var listener: Listener? = null
    /** Listener for Ad revenue callbacks [RevenueListener]  */
    var revenueListener: RevenueListener? = null


    /**
     * Recreated on each load() and detached or reattached by the presentation callbacks.
     */
    internal var innerAdView: ViewGroup? = null
    val isLoaded
        get() = loadStatus == AdLoadStatus.Loaded
    /**
     * lateinit, so every constructor assigns it before anything reads it, including the adUnitName
     * setter.
     */
    internal lateinit var loadStatus: AdLoadStatus
    private var analyticsManager: AdSlotAnalyticsManagerInterface? = null
    /**
     * Tracks the lifecycle owner's resumed state; scheduled refreshes check it before loading.
     */
    private var isForeground = false
    /**
     * Set when an auto refresh fires while paused; onResume consumes it.
     */
    private var needsLoadOnForeground = false

    /**
     * Both manual refresh values feed the refresh preconditions and grow only in refresh().
     */
    private var manualRefreshTimestamp: Long = 0
    private var manualRefreshCount = 0

    /**
     * Set at the start of each slot load; the log methods subtract it from the callback time to
     * report duration.
     */
    protected var requestTimestamp: Long = 0
    private var showTimestamp: Long = 0
    /**
     * Null until configureView succeeds, so the log calls before that fall back to an empty map;
     * each request logs a copy.
     */
    private var logContext: MutableMap<String, Any>? = null


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * XML constructor: reads ad_unit_name and autoload from the PWViewAd styleable.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Must come before the adUnitName assignment below, because the setter reads this lateinit
        // property and would throw if it were unset.
        loadStatus = AdLoadStatus.None
        // Starts as foreground because the lifecycle observer is only added now and may not have
        // seen a resume yet.
        isForeground = true
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)

        val styledAttrs = context.theme.obtainStyledAttributes(
            attrs, R.styleable.PWViewAd, 0, 0
        )
        // Goes through the setter, so a name present in XML configures the view right here.
        adUnitName = styledAttrs.getString(R.styleable.PWViewAd_ad_unit_name)
        autoload = styledAttrs.getBoolean(R.styleable.PWViewAd_autoload, false)
        // TypedArray must be recycled once read; the values were already copied into fields.
        styledAttrs.recycle()

        if (autoload) {
            // Runs only after the name is set, so load() validates against a configured unit.
            load()
        }
    }

    /**
     * Designed for usage in code.
     *
     * @param context
     * @param adUnitName
     *            Name of the Ad Unit.
     * @param listener
     * Listener object to handle Ad view events.
     */
    constructor(context: Context?, adUnitName: String, listener: Listener? = null) : super(context) {
        // Same ordering rule as the XML constructor: status first, then the name, whose setter
        // configures the view. This path never autoloads.
        loadStatus = AdLoadStatus.None
        isForeground = true
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)

        this.adUnitName = adUnitName
        this.listener = listener
    }

    /**
     * Replays a refresh that was deferred while paused; clearing the flag first ensures it runs
     * once.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        isForeground = true
        if (needsLoadOnForeground) {
            needsLoadOnForeground = false
            loadAdSlot()
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        isForeground = false
        super.onPause(owner)
    }

    /**
     * Snapshots the current state for a validator; it is rebuilt on each check so that the values
     * are current.
     */
    private fun makeAdPreconditionValidatorParams(): AdPreconditionValidatorParams =
        AdPreconditionValidatorParams(
            loadStatus = loadStatus,
            adUnitName = adUnitName,
            adUnit = adUnit,
            adMode = adMode(),
            manualRefreshTimestamp = manualRefreshTimestamp,
            manualRefreshCount =  manualRefreshCount
        )

    /**
     * View configuration
     * Copies values from the Ad Unit provided by the Config Provider
     * Creates [PWViewAdLoader] object and sets Ad details for the analytics/logs
     */
    internal open fun configureView() {
        // Looks the unit up again on every configure call; a failed lookup leaves adUnit null for
        // the validator to reject.
        adUnit = configProvider.adUnitAt(adUnitName.orEmpty())

        if (!configurePreconditionValidator.validate(
                makeAdPreconditionValidatorParams(),
                logContext,
            )
        ) {
            // No loader, analytics manager or log context is created on this path.
            loadStatus = AdLoadStatus.Failed
            return
        }

        val adUnitName = adUnitName ?: return
        val adUnit = adUnit ?: return

        // Create appropriate loader
        val viewAdLoader = PWViewAdLoader(adUnit, adNetworkProvider)
        viewAdLoader.listener = createAdNetworkListener()
        viewAdLoader.sizeManager = createAdSizeManager()
        this@PWViewAd.viewAdLoader = viewAdLoader

        // Initialize with initial values
        val size = adUnit.gadSizes?.firstOrNull() ?: PWAdSize(0, 0)
        val adMode = adUnit.mode
        // A network type is reported only when the loader has exactly one; zero or several give
        // null, logged below as "bidding".
        val adNetworkType = viewAdLoader.adNetworkTypes.singleOrNull()
        // A unit without any refresh setting is tracked with interval 0.
        val refreshInterval = getRefreshIntervalSeconds(adUnit) ?: 0

        val initialState = AdSlotState(
            adUnitName = adUnitName,
            adSize = size,
            adMode = adMode,
            adNetworkType = adNetworkType,
            reloadCount = 0,
            refreshInterval = refreshInterval
        )
        this@PWViewAd.analyticsManager = AdSlotAnalyticsManager(initialAdSlotState = initialState)

        val adNetworkName = adNetworkType?.serverName ?: "bidding"
        // Shared base for every log event of this view; per-request copies add requestTimestamp,
        // and load() adds "load targeting".
        logContext = hashMapOf(
            "adMode" to adUnit.mode.name,
            "adName" to adUnit.name,
            "adNetwork" to adNetworkName,
            "gadUnitId" to adUnit.gadUnitId,
            "appLovinUnitId" to (adUnit.appLovinUnitId ?: ""),
            "config targeting" to (adUnit.customTargets ?: emptyMap<String, String>())
        )

        // Only a fully wired view reaches Prepared; the setter's None check now blocks further
        // name changes.
        loadStatus = AdLoadStatus.Prepared
    }

    /**
     * Remove the main internal view from the layout
     */
    protected fun removeInnerAdView() {
        // Logs "adLoadError" and removes nothing when no inner view exists.
        conditionInnerAdView()?.let {
            removeView(it)
        }
    }

    /**
     * Add the main inner view to the main layout (also encloses it with layout params)
     *
     * @param innerAdView
     * Main internal view
     */
    protected fun addInnerView(innerAdView: ViewGroup) {
        (innerAdView.parent as? ViewGroup)?.removeView(innerAdView)
        // The view is first detached from any previous parent because addView throws when a child
        // already has one; this lets didEndPresentingAd reattach the same view.
        addView(innerAdView)

        // LinearLayout params: wrap-content, centered horizontally, taking all spare weight in
        // this layout.
        val params = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.weight = 1.0f
        innerAdView.layoutParams = params
    }

    /** Ad Slot load method */
    private fun loadAdSlot() {
        // A destroyed view ignores late timers, resumes and refreshes.
        if (loadStatus == AdLoadStatus.Destroyed) {
            return
        }
        val adUnit = adUnit ?: return

        val currentOrientation = context.resources.configuration.orientation
        RampAnalyticsLogger.shared.updateScreenOrientation(currentOrientation)
        // Cancels any pending auto refresh so that this load is not followed by a duplicate timed
        // load.
        invalidateLoad()

        // Start loads
        analyticsManager?.trackFullAdLoadStart()
        requestTimestamp = PWNotifier.timestamp()
        // Copies the shared context so the request timestamp stays on this request's log and not
        // on later ones.
        val requestLogContext = logContext?.toMutableMap() ?: mutableMapOf()
        requestLogContext["requestTimestamp"] = requestTimestamp
        val adSlot = PWAdSlot(adUnit.name, configProvider, analyticsManager)
        adSlot.logContext = requestLogContext
        // The callback runs after the slot finishes bidding; adSlot.bid is read only then, so the
        // network load always sees the bid of this slot.
        adSlot.load(context, adContents) {
            analyticsManager?.trackAdNetworkAdLoadStart()
            loadInnerAdView(adUnit, adSlot.bid)
        }
    }

    /**
     * Starts from the winning bid's builder when there is one, otherwise a fresh one; mediators
     * configure it, and then GAMRequestCreator merges config targets, load targeting and the
     * targeting object in that argument order.
     */
    internal fun createGAMRequestBuilder(adBid: PWAdBid?): AdManagerAdRequest.Builder =
        (adBid?.value ?: AdManagerAdRequest.Builder()).also {
            mediatorsProvider.configureRequestBuilder(it)
        }.let{
            GAMRequestCreator().builder(
                it,
                adUnit?.customTargets,
                loadTargeting,
                targeting
            )
        }

    /**
     * Start um… loading
     */
    open fun load() {
        // Same as load with default PWLoadParams.
        load(PWLoadParams())
    }
    open fun load(params: PWLoadParams) {
        if (!loadPreconditionValidator.validate(
                makeAdPreconditionValidatorParams(),
                logContext
            )
        ) {
            // Failure here also covers repeated loads, as the validator sees the current
            // loadStatus.
            loadStatus = AdLoadStatus.Failed
            return
        }

        loadTargeting = params.targeting
        // A new inner view is created for every load; the previous one is not removed here.
        innerAdView = createInnerAdView(context)
        innerAdView?.let {
            addInnerView(it)
        }

        // Skipped when configuration never built a log context.
        logContext?.put("load targeting", loadTargeting ?: emptyMap<String, String>())
        loadStatus = AdLoadStatus.Loading
        // Refresh and auto refresh call loadAdSlot directly, so they reuse this inner view and do
        // not reset the status to Loading.
        loadAdSlot()
    }

    /** Destroys the loaded Inner Ad View  */
    fun destroy() {
        // A second destroy only logs "adDestroyError" and returns.
        if (conditionDestroyedLoadStatus()) {
            return
        }

        if (loadStatus != AdLoadStatus.None) {
            // No inner view is attached before the first load, so removal is skipped while the
            // status is still None.
            removeView(innerAdView)
        }
        destroyInnerAdView()
        // Stops pending refreshes, then the observer is dropped so that onResume can no longer
        // reload.
        invalidateLoad()
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
        loadStatus = AdLoadStatus.Destroyed
    }

    /**
     * Manually refresh (re-request add from newtork) the ad.
     */
    fun refresh() {
        // Refuses when the validator rejects the manual-refresh state; nothing is counted then.
        if (!refreshPreconditionValidator.validate(
                makeAdPreconditionValidatorParams(),
                logContext,
            )
        ) return
        // Counted and timestamped before loading so that the next refresh check sees this attempt.
        manualRefreshCount++
        manualRefreshTimestamp = System.currentTimeMillis()
        analyticsManager?.trackRefresh()
        loadAdSlot()
    }

    /**
     * Schedules an auto refresh. If the screen is not in a foreground state, notifies that load is needed but the
     * load will occur once the screen gets into a foreground state.
     */
    internal fun scheduleLoad() {
        // Does nothing when no ad unit was resolved.
        val adUnit = adUnit ?: return
        scheduleLoad(adUnit)
    }

    private fun scheduleLoad(adUnit: PWAdUnit) {
        if (loadStatus == AdLoadStatus.Destroyed) {
            return
        }

        // Auto refresh is off when no interval is configured or it is zero or negative.
        val interval = getRefreshIntervalSeconds(adUnit) ?: return
        if (interval <= 0) {
            return
        }
        // The timer holds only a weak reference, so a pending refresh does not keep a discarded
        // view alive; if the view is collected, the callback does nothing.
        val adRef = WeakReference(this)
        // The interval is in seconds and the service takes milliseconds, e.g. 30 becomes 30000.
        autoRefreshService.scheduleAutoRefresh(interval * 1000) {
            adRef.get()?.apply {
                if (isForeground) {
                    analyticsManager?.trackRefresh()
                    loadAdSlot()
                } else {
                    // Activity went out of foreground, so the refresh is deferred until it returns
                    needsLoadOnForeground = true
                }
            }
        }
    }

    /**
     * refresh.autoTime wins over autorefreshTime; e.g. autoTime null and autorefreshTime 45 give
     * 45, both null give null.
     */
    private fun getRefreshIntervalSeconds(adUnit: PWAdUnit): Int? =
        (adUnit.refresh?.autoTime ?: adUnit.autorefreshTime?.toInt())

    private fun invalidateLoad() {
        autoRefreshService.invalidateLoad()
    }

    /**
     * No refresh is scheduled here; the next refresh is scheduled when the impression arrives.
     */
    protected fun handleAdLoaded() {
        logLoadSuccess()
        analyticsManager?.trackAdNetworkAndFullAdLoadEnd(true)
        loadStatus = AdLoadStatus.Loaded
        listener?.onViewAdLoaded(this)
    }

    private fun handleAdLoadFailed(error: PWError) {
        // A missing message is logged as an empty string.
        val errorMessage = error.message ?: ""
        logLoadFailure(errorMessage)
        analyticsManager?.trackAdNetworkAndFullAdLoadEnd(false)
        // Only an initial load becomes Failed; a failed refresh after a success leaves the status
        // Loaded.
        if (loadStatus == AdLoadStatus.Loading) {
            loadStatus = AdLoadStatus.Failed
        }
        listener?.onViewAdFailedToLoad(this)
        // Failures retry on the normal auto-refresh interval, if one is configured.
        scheduleLoad()
    }

    protected fun handleAdImpression() {
        logImpression()
        listener?.onViewAdImpression(this)
        // Each impression starts the countdown to the next auto refresh.
        scheduleLoad()
    }

    protected fun handleAdPaid(revenue: PWAdRevenue) {
        // Revenue goes to analytics before the listener is told.
        analyticsManager?.trackAdLoadToImpression(revenue.value)
        revenueListener?.onViewAdRevenuePaid(this, revenue)
    }

    /** Create an inner view that the SDK will use to load the ad. */
    protected abstract fun createInnerAdView(context: Context): ViewGroup?

    /** Proceed with the ad loading request. */
    internal abstract fun loadInnerAdView(adUnit: PWAdUnit, adBid: PWAdBid?)

    /**
     * Ads data (view, metadata, etc.)
     * Passed to PWAdSlot when loading
     */
    protected open val adContents: List<PWAd>
        get() = innerAdView?.let {
            // The default content is a single GAM entry wrapping the inner view, or an empty list
            // when none exists yet.
            listOf(
                PWAd(
                    PWAdNetworkType.GAM, it, null
                )
            )
        } ?: emptyList()

    /**
     * AdMode expected for a current ad implementation
     */
    protected abstract fun adMode(): PWAdMode

    /**
     * Implement how to destroy your inner view object here.
     * Called during `PWViewAd.destroy()`.
     */
    protected abstract fun destroyInnerAdView()

    //region Logging
    private fun conditionDestroyedLoadStatus(): Boolean {
        // Shared guard for destroy; returns true after logging when the view is already destroyed.
        if (loadStatus == AdLoadStatus.Destroyed) {
            PWNotifier.notifyEvent("adDestroyError", true, logContext, hashMapOf("error" to "ad already destroyed"))
            return true
        }
        return false
    }

    internal fun conditionInnerAdView(): ViewGroup? {
        // Only logs; callers still receive null and must handle it.
        if (innerAdView == null) {
            PWNotifier.notifyEvent(
                "adLoadError",
                true,
                logContext,
                hashMapOf("error" to "ad internal representation not prepared")
            )
        }
        return innerAdView
    }

    /**
     * Duration is the callback time minus the time the request was started, both from
     * PWNotifier.timestamp.
     */
    internal fun logLoadSuccess() {
        val requestLogContext = logContext?.toMutableMap() ?: mutableMapOf()
        requestLogContext["requestTimestamp"] = requestTimestamp
        val timestamp = PWNotifier.timestamp()
        PWNotifier.notifyEvent(
            "adNetworkRequestSuccess",
            false,
            requestLogContext,
            hashMapOf(
                "timestamp" to timestamp,
                "duration" to (timestamp - requestTimestamp)
            )
        )
    }

    /**
     * Logged as an error event, with the same duration calculation as a success.
     */
    private fun logLoadFailure(errorMessage: String) {
        val requestLogContext = logContext?.toMutableMap() ?: mutableMapOf()
        requestLogContext["requestTimestamp"] = requestTimestamp
        val timestamp = PWNotifier.timestamp()
        PWNotifier.notifyEvent(
            "adNetworkRequestFail",
            true,
            requestLogContext,
            hashMapOf(
                "error" to errorMessage,
                "timestamp" to timestamp,
                "duration" to (timestamp - requestTimestamp)
            )
        )
    }

    /**
     * Records only the impression time; no duration is computed.
     */
    private fun logImpression() {
        val requestLogContext = logContext?.toMutableMap() ?: mutableMapOf()
        requestLogContext["requestTimestamp"] = requestTimestamp
        val timestamp = PWNotifier.timestamp()
        PWNotifier.notifyEvent(
            "adImpression",
            false,
            requestLogContext,
            hashMapOf(
                "timestamp" to timestamp
            )
        )
    }
    //endregion

    //region Presenting
    override fun willStartPresentingAd(presenter: PMAdViewPresenter, refresh: Boolean) {
        // Outside a refresh, the pending auto refresh is cancelled and the inner view is detached
        // from this layout.
        if (!refresh) {
            invalidateLoad()
            removeInnerAdView()
        }
    }

    override fun didEndPresentingAd(presenter: PMAdViewPresenter, willRefresh: Boolean) {
        // Outside a refresh, the inner view is reattached and a new slot load starts; nothing
        // happens if the inner view is null.
        if (!willRefresh) {
            innerAdView?.let {
                addInnerView(it)
                loadAdSlot()
            }
        }
    }
    //endregion

    //region Listeners
    /**
     * Interface for ad completion callbacks
     */
    interface Listener {
        /**
         * Called when an ad has been successfully loaded
         * @param ad the [PWViewAd]
         */
        fun onViewAdLoaded(ad: PWViewAd) {}

        /**
         * Called when an ad fails to load
         * @param ad the [PWViewAd]
         */
        fun onViewAdFailedToLoad(ad: PWViewAd) {}

        /**
         * Called when an ad is shown and becomes the main focus of user attention
         * @param ad the [PWViewAd]
         */
        fun onViewAdOpened(ad: PWViewAd) {}

        /**
         * Called when ad is dismissed and user is again the main focus
         * @param ad the [PWViewAd]
         */
        fun onViewAdClosed(ad: PWViewAd) {}

        /**
         * Called when an ad has been clicked.
         * @param ad the [PWViewAd]
         */
        fun onViewAdClicked(ad: PWViewAd) {}

        /**
         * Called when an ad is displaying and has been tallied
         * @param ad the [PWViewAd]
         */
        fun onViewAdImpression(ad: PWViewAd) {}
    }

    /**
     * Separate from Listener so revenue callbacks can be set independently.
     */
    interface RevenueListener {
        /**
         * Called when a View ad has paid the PW SDK
         * @param ad the [PWViewAd]
         */
        fun onViewAdRevenuePaid(ad: PWViewAd, revenue: PWAdRevenue) {}
    }

    /**
     * Adapter for loader events; each callback goes through a weak reference and does nothing once
     * the view is gone.
     */
    private fun createAdNetworkListener(): PWAdNetwork.AdListener =
        object : PWAdNetwork.AdListener {
            private val weakThis = WeakReference(this@PWViewAd)
            override fun onAdLoaded(ad: PWAd) {
                weakThis.get()?.handleAdLoaded()
            }

            override fun onAdLoadFailed(error: PWError) {
                weakThis.get()?.handleAdLoadFailed(error)
            }

            // Expanded and collapsed map to onViewAdOpened and onViewAdClosed.
            override fun onAdExpanded() {
                weakThis.get()?.let { it.listener?.onViewAdOpened(it) }
            }

            override fun onAdCollapsed() {
                weakThis.get()?.let { it.listener?.onViewAdClosed(it) }
            }

            override fun onAdClicked() {
                weakThis.get()?.let { it.listener?.onViewAdClicked(it) }
            }

            override fun onAdImpression() {
                weakThis.get()?.handleAdImpression()
            }

            override fun onAdPaid(revenue: PWAdRevenue) {
                weakThis.get()?.handleAdPaid(revenue)
            }
        }

    /**
     * Width and height arrive in dp; the inner view gets pixel params, while setSize on this view
     * receives the raw values.
     */
    private fun createAdSizeManager(): PWAdNetwork.AdSizeManager =
        object : PWAdNetwork.AdSizeManager {
            override fun resizeAdView(width: Int, height: Int) {
                innerAdView?.layoutParams = LayoutParams(
                    width.dpToPx(context),
                    height.dpToPx(context)
                )
                setSize(width, height)
            }

        }

    /**
     * Create GAM-compliant ad listener from the PWViewAd listener methods
     */
    protected fun createGAMAdListener(): AdListener {
        // Same routing as the loader adapter for GAM callbacks; a LoadAdError's message is wrapped
        // in a PWError for the shared failure path.
        return object : AdListener() {
            private val weakThis = WeakReference(this@PWViewAd)
            override fun onAdLoaded() {
                weakThis.get()?.handleAdLoaded()
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                weakThis.get()?.handleAdLoadFailed(PWError(adError.message))
            }

            override fun onAdOpened() {
                weakThis.get()?.let { it.listener?.onViewAdOpened(it) }
            }

            override fun onAdClosed() {
                weakThis.get()?.let { it.listener?.onViewAdClosed(it) }
            }

            override fun onAdImpression() {
                weakThis.get()?.handleAdImpression()
            }

            override fun onAdClicked() {
                weakThis.get()?.let { it.listener?.onViewAdClicked(it) }
            }
        }
    }
    //endregion
}
