/*
 * Hosts a network ad inside a LinearLayout, tracking a load status (None, Prepared, Loading,
 * Loaded, Failed, Destroyed). Setting the ad unit name runs configureView. It looks up the unit
 * and checks preconditions, then builds the loader, analytics state and log context. load()
 * attaches a subclass-made inner view and starts header bidding. The bidding callback hands the
 * unit and bid to the subclass's loadInnerAdView. Network callbacks update the status, notify
 * Listener and schedule the next auto refresh, which is held back while the lifecycle owner is
 * paused. Ad blocker and presenter callbacks can reload or detach the inner view.
 */
package com.melrelix.playwiresdk.ads.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.CallSuper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.PWAdMediatorsProviderInterface
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdNetworkProviderInterface
import com.melrelix.playwiresdk.PWAdSize
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.R
import com.melrelix.playwiresdk.dpToPx
import com.melrelix.playwiresdk.setSize
import com.melrelix.playwiresdk.ads.AdLoadStatus
import com.melrelix.playwiresdk.ads.GAMRequestCreator
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.PWAdViewPresenter
import com.melrelix.playwiresdk.ads.PWAdViewPresenterViewHolder
import com.melrelix.playwiresdk.ads.PWLoadParams
import com.melrelix.playwiresdk.ads.PWTargeting
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidator
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorImpl
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorParams
import com.melrelix.playwiresdk.ads.preconditions.AdRefreshCountPrecondition
import com.melrelix.playwiresdk.ads.preconditions.AdRefreshTimePrecondition
import com.melrelix.playwiresdk.ads.preconditions.AdUnitManualRefreshPrecondition
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManager
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotManagerImpl
import com.melrelix.playwiresdk.analytics.AnalyticsAdSlotState
import com.melrelix.playwiresdk.analytics.AnalyticsLogger
import com.melrelix.playwiresdk.analytics.AnalyticsLoggerImpl
import com.melrelix.playwiresdk.headerbidding.PWAdBid
import com.melrelix.playwiresdk.headerbidding.PWAdConfigurationProviderInterface
import com.melrelix.playwiresdk.headerbidding.PWAdSlot
import com.melrelix.playwiresdk.loader.PWViewAdLoader
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.error
import com.melrelix.playwiresdk.logger.info
import com.melrelix.playwiresdk.security.AdBlocker
import com.melrelix.playwiresdk.security.AdBlockerDelegate
import com.melrelix.playwiresdk.security.AdBlockerImpl
import com.melrelix.playwiresdk.security.AdBlockerTarget
import com.melrelix.playwiresdk.security.PWAdReport
import com.melrelix.playwiresdk.security.PWAdReportTarget
import com.melrelix.playwiresdk.security.SecurityService
import com.melrelix.playwiresdk.security.SecurityServiceImpl
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Subclasses supply the ad mode and create, load and destroy the inner ad view; this base class
 * owns status, refresh timing, analytics and logging.
 */
abstract class PWViewAd : LinearLayout,
    PWAdViewPresenterViewHolder, DefaultLifecycleObserver, AdBlockerDelegate {
    constructor(context: Context) : this(context, null)
    constructor(
        context: Context, attrs: AttributeSet?
    ) : this(context, attrs, 0)

    /**
     * The XML path reads ad_unit_name and autoload; property initializers and the init block have
     * already run when this body executes.
     */
    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.PWViewAd, 0, 0)
        // Assigning through the setter runs configureView when the attribute is non-blank; a
        // missing or blank attribute leaves the name null and the status None.
        adUnitName = attributes.getString(R.styleable.PWViewAd_ad_unit_name)
        autoload = attributes.getBoolean(R.styleable.PWViewAd_autoload, false)
        attributes.recycle()

        // Loading starts here only after configuration, so load() validates against the configured
        // unit.
        if (autoload) {
            load()
        }
    }

    /**
     * The programmatic path never autoloads; callers must call load() themselves. configureView
     * runs before the listener is assigned.
     */
    constructor(context: Context?, adUnitName: String, listener: Listener? = null) : super(context) {
        this.adUnitName = adUnitName
        this.listener = listener
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    /**
     * Clears the background flag and runs at most one load that an auto-refresh timer deferred
     * while the owner was paused.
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
        // Cleared before the super call so a refresh timer that fires from now on only sets
        // needsLoadOnForeground.
        isForeground = false
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    interface RevenueListener {
        fun onViewAdRevenuePaid(ad: PWViewAd, revenue: PWAdRevenue) {}
    }

    // region Coroutine Properties
    protected val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // endregion

    // region Listeners API
    interface Listener {
        fun onViewAdLoaded(ad: PWViewAd) {}
        fun onViewAdFailedToLoad(ad: PWViewAd, error: PWAdError) {}
        fun onViewAdOpened(ad: PWViewAd) {}
        fun onViewAdClosed(ad: PWViewAd) {}
        fun onViewAdClicked(ad: PWViewAd) {}
        fun onViewAdImpression(ad: PWViewAd) {}
    }
    // endregion

    // region Public Properties
    var adUnitName: String? = null
        set(value) {
            // The name can be set only once, before configuration. Any call to configureView from
            // here ends in Prepared or Failed, and later sets are ignored. Example: setting "a"
            // and then "b" configures only "a". Null or blank values are dropped without changing
            // state.
            if (loadStatus == AdLoadStatus.None && !value.isNullOrBlank()) {
                field = value
                configureView()
            }
        }
    /**
     * Filled by configureView from configProvider; it stays null when the lookup finds nothing.
     */
    var adUnit: PWAdUnit? = null
        private set
    internal var autoload = false
    val isLoaded: Boolean
        get() = loadStatus == AdLoadStatus.Loaded
    // endregion

    // region Internal Properties
    internal var configProvider: PWAdConfigurationProviderInterface = PlaywireSDK.asPWAdUnitConfigurationProviderInterface
    internal var mediatorsProvider: PWAdMediatorsProviderInterface = PlaywireSDK.asPWAdMediatorsProviderInterface
    internal var adNetworkProvider: PWAdNetworkProviderInterface = PlaywireSDK.asPWAdNetworkProviderInterface
    internal var autoRefreshService: PWViewAdAutoRefreshServiceInterface = PWViewAdAutoRefreshService()
    /**
     * Built from an open factory during construction, so a subclass override decides which
     * validator configureView uses.
     */
    internal var configurePreconditionValidator: AdPreconditionValidator = createConfigurePreconditionValidator()
    // Called while PWViewAd is constructed, before the constructors configure the unit, so a
    // subclass's validator is the one configureView uses.
    internal open fun createConfigurePreconditionValidator(): AdPreconditionValidator = AdPreconditionValidatorFactory.create(
        AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE
    )
    internal var loadPreconditionValidator: AdPreconditionValidator = AdPreconditionValidatorFactory.create(
        AdPreconditionValidatorFactory.ValidationType.AD_VIEW_LOAD
    )
    /**
     * Manual refresh is gated by three preconditions, reported under the "adRefreshError" tag.
     */
    internal var refreshPreconditionValidator: AdPreconditionValidator = AdPreconditionValidatorImpl(
        listOf(AdUnitManualRefreshPrecondition(), AdRefreshTimePrecondition(), AdRefreshCountPrecondition()),
        "adRefreshError"
    )
    internal var analyticsManager: AnalyticsAdSlotManager = AnalyticsAdSlotManagerImpl()
    internal var analyticsLogger: AnalyticsLogger = AnalyticsLoggerImpl.shared
    internal var adBlocker: AdBlocker = AdBlockerImpl()
    internal var securityService: SecurityService = SecurityServiceImpl.shared
    // endregion

    // region Protected Properties
    internal var viewAdLoader: PWViewAdLoader? = null
        private set
    /**
     * Per-load targeting from PWLoadParams, merged into the GAM request by
     * createGAMRequestBuilder.
     */
    private var loadTargeting: Map<String, String>? = null
    /**
     * Public targeting that callers may fill; it is merged into every GAM request after the config
     * and per-load targeting.
     */
    val targeting = PWTargeting()
    var listener: Listener? = null
    var revenueListener: RevenueListener? = null
    internal var innerAdView: ViewGroup? = null
    // endregion

    // region Internal Properties
    internal var internalContext: Context? = null // Context used to load the ad
    /**
     * Status moves None to Prepared or Failed in configureView, then to Loading in load. Network
     * callbacks set Loaded or Failed, and destroy sets the terminal Destroyed.
     */
    internal var loadStatus: AdLoadStatus = AdLoadStatus.None
    // endregion

    // region View Lifecycle
    private var isForeground = true
    /**
     * Set by an auto-refresh timer that fires while paused; onResume consumes it once.
     */
    private var needsLoadOnForeground = false
    // endregion

    // region Manual Refresh data
    private var manualRefreshTimestamp: Long = 0
    private var manualRefreshCount: Int = 0
    // endregion

    // region Logging Data
    protected var requestTimestamp: Long = 0
    private var showTimestamp: Long = 0
    /**
     * Stays null until configureView succeeds, so earlier validations and logs run without context
     * data.
     */
    private var logContext: MutableMap<String, Any>? = null
    // endregion

    // region Initializers
    init {
        // active lifecycle observing
        if (context is LifecycleOwner) {
            (context as LifecycleOwner).lifecycle.addObserver(this)
        }
    }
    // endregion

    // region Precondition Data Helpers
    private fun makeAdPreconditionValidatorParams(): AdPreconditionValidatorParams {
        // Captures the current status, name, unit, mode and manual refresh data, so each
        // validation sees the state at the moment of the call.
        return AdPreconditionValidatorParams(
            loadStatus, adUnitName, adUnit, adMode(), manualRefreshTimestamp, manualRefreshCount
        )
    }
    // endregion

    // region Internal Methods
    @CallSuper
    internal open fun configureView() {
        // cancel if no ad unit name
        if (adUnitName == null) {
            // Only reachable through a direct call, because the setter never stores null.
            loadStatus = AdLoadStatus.Failed
            return
        }
        val adUnitName = adUnitName!!

        // get ad unit configuration
        adUnit = configProvider.adUnitAt(adUnitName)
        val configurePreconditionResult = configurePreconditionValidator.validate(makeAdPreconditionValidatorParams(), logContext)
        if (configurePreconditionResult is AdPreconditionResult.Failure) {
            loadStatus = AdLoadStatus.Failed
            return
        }
        if (adUnit == null) {
            loadStatus = AdLoadStatus.Failed
            return
        }

        // prepare ad view loader
        viewAdLoader = PWViewAdLoader(adUnit!!, adNetworkProvider)
        viewAdLoader!!.listener = createAdNetworkListener()
        viewAdLoader!!.sizeManager = createAdSizeManager()

        // configure logger data
        val adName = this.adUnitName ?: ""
        // Analytics records the first configured GAD size, or 0x0 when the unit lists none.
        val adRequestedSize = adUnit!!.gadSizes?.firstOrNull() ?: PWAdSize(0, 0)
        val adMode = adUnit!!.mode
        // singleOrNull yields a type only when the loader has exactly one network; with several
        // networks the type is null and the log uses "bidding".
        val adNetworkType = viewAdLoader!!.adNetworkTypes.singleOrNull()
        // A unit with no refresh setting reports an interval of 0 to analytics.
        val refreshInterval = getRefreshIntervalSeconds(adUnit!!) ?: 0
        val adSlotState = AnalyticsAdSlotState(
            adUnitAlias = adName,
            adSize = adRequestedSize,
            adMode = adMode,
            adNetworkType = adNetworkType,
            refreshCount = 0,
            refreshInterval = refreshInterval,
        )
        analyticsManager.setAdSlotState(adSlotState)
        val adNetwork = viewAdLoader!!.adNetworkTypes.singleOrNull()?.serverName ?: "bidding"
        val appLovinUnitId = adUnit!!.appLovinUnitId ?: ""
        val customTargets = adUnit!!.customTargets ?: mapOf()
        logContext = hashMapOf(
            "adMode" to adUnit!!.mode.name, "adName" to adUnit!!.name, "adNetwork" to adNetwork,
            "gadUnitId" to adUnit!!.gadUnitId, "appLovinUnitId" to appLovinUnitId, "config-targeting" to customTargets,
        )

        // delegate ad refresh data (sec library)
        adBlocker.delegate = this
        adBlocker.start(AdBlockerTarget(adUnitName, this))

        // update banner status
        loadStatus = AdLoadStatus.Prepared
    }

    /**
     * A missing inner view is logged by conditionInnerAdView and nothing is removed.
     */
    protected fun removeInnerAdView() {
        // prepare internal ad view
        val adView = conditionInnerAdView() ?: return
        this.removeView(adView)
    }

    /**
     * A view can have only one parent, so the inner view is detached from any earlier parent
     * before it is added here.
     */
    protected fun addInnerView(innerAdView: ViewGroup) {
        (innerAdView.parent as? ViewGroup)?.let { parent ->
            parent.removeView(innerAdView);
        }

        // add view
        try {
            // Wrap-content size, centred horizontally, with weight 1 so it takes the spare space
            // in this layout.
            val sponsoredLayoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                weight = 1.0f
            }
            innerAdView.layoutParams = sponsoredLayoutParams
            this.addView(innerAdView)
        }
        // keep logs
        catch (ex: Exception) {
            // The view is removed again on failure; an error from that removal is ignored so the
            // log and retry still run.
            try {
                this.removeView(innerAdView)
            } catch (ex: Exception) {
            }

            LoggerImpl.shared.error(
                "adLoadViewError", "failed to add inner ad view: ${ex.message}", logContext
            )

            // The retry waits for the unit's refresh interval; with no interval or one of 0 or
            // less, no retry is scheduled.
            scheduleLoad()
        }
    }

    /**
     * Header bidding runs first, then the subclass loads the inner view. It is shared by load,
     * refresh, auto refresh, presenter end and ad blocker reloads.
     */
    private fun loadAdSlot() {
        if (loadStatus == AdLoadStatus.Destroyed) {
            return
        }

        // Does nothing before configuration has found an ad unit.
        val adUnit = adUnit ?: return
        val context = internalContext ?: context
        val orientation = context.resources.configuration.orientation
        analyticsLogger.setScreenOrientation(orientation)
        // Any pending auto-refresh timer is cancelled first so that only one load cycle is active.
        invalidateLoad()
        analyticsManager.trackFullAdLoadStart()

        // log: ad network request start
        requestTimestamp = System.currentTimeMillis()
        // The log context is copied so the request timestamp does not change the shared
        // logContext.
        val adSlotLogContext = (this@PWViewAd.logContext?.toMutableMap() ?: mutableMapOf()).apply {
            this["requestTimestamp"] = requestTimestamp
        }

        // request header bidding data
        val adSlot = PWAdSlot(adUnit.name, configProvider, analyticsManager)
        adSlot.logContext = adSlotLogContext

        // The lambda runs once header bidding finishes; adSlot.bid may be null, which the subclass
        // must handle.
        adSlot.load(context, adContents) {
            analyticsManager.trackAdNetworkAdLoadStart()

            // prepare ad
            loadInnerAdView(adUnit, adSlot.bid)
        }
    }

    internal abstract fun loadInnerAdView(adUnit: PWAdUnit, adBid: PWAdBid?)

    /**
     * Tells the ad slot what is currently shown: a single GAM entry wrapping the inner view, or an
     * empty list before one is created.
     */
    internal open val adContents: List<PWAd> get() {
        val innerAdView = innerAdView
        if (innerAdView != null) {
            return listOf(PWAd(PWAdNetworkType.GAM, innerAdView, null))
        } else {
            return listOf()
        }
    }

    /**
     * A bid's builder is reused so its bid data stays on the request; without a bid a fresh
     * builder is used. Mediators configure the builder, then GAMRequestCreator adds config,
     * per-load and public targeting.
     */
    internal fun createGAMRequestBuilder(adBid: PWAdBid?): AdManagerAdRequest.Builder {
        // prepare request builder
        val builder = adBid?.value ?: AdManagerAdRequest.Builder()

        // configure gma sdk
        mediatorsProvider.configureRequestBuilder(builder)

        // prepare request builder
        return GAMRequestCreator().builder(
            builder, adUnit?.customTargets, loadTargeting, targeting
        )
    }

    protected abstract fun adMode(): PWAdMode
    @CallSuper
    open fun load() { load(PWLoadParams()) }
    @CallSuper
    open fun load(params: PWLoadParams) {
        // fail if already destroyed
        if (loadStatus == AdLoadStatus.Destroyed) {
            return
        }

        // verify load preconditions
        val loadPreconditionResult = loadPreconditionValidator.validate(makeAdPreconditionValidatorParams(), logContext)
        if (loadPreconditionResult is AdPreconditionResult.Failure) {
            loadStatus = AdLoadStatus.Failed
            listener?.onViewAdFailedToLoad(this, PWAdError(PWAdErrorCode.PRECONDITION_FAILED, loadPreconditionResult.errorData))
            return
        }

        // keep extra data
        loadTargeting = params.targeting

        // load inner ad view
        val context = internalContext ?: context
        // The subclass creates a new inner view on every load; if it returns null, nothing is
        // attached and adContents is empty.
        innerAdView = createInnerAdView(context)
        innerAdView?.let { innerAdView ->
            this.addInnerView(innerAdView)
        }

        // update banner status
        logContext?.let {
            it["load-targeting"] = loadTargeting ?: mapOf<String, String>()
        }
        // Loading must be set before loadAdSlot, because handleAdLoadFailed turns only a Loading
        // status into Failed.
        loadStatus = AdLoadStatus.Loading

        loadAdSlot()
    }

    /**
     * Destroy runs only once; a second call just logs "ad already destroyed". Afterwards load,
     * loadAdSlot and scheduleLoad return at once.
     */
    fun destroy() {
        // cancel if already destroyed
        if (conditionDestroyedLoadStatus()) return

        // destroy ad view
        if (loadStatus != AdLoadStatus.None) {
            // The inner view is removed only once the status has left None, meaning configuration
            // has been attempted.
            removeView(innerAdView)
        }
        destroyInnerAdView()
        invalidateLoad()
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)

        // update banner status
        loadStatus = AdLoadStatus.Destroyed
    }

    protected abstract fun createInnerAdView(context: Context): ViewGroup?

    protected abstract fun destroyInnerAdView()
    // endregion

    // region Public Methods
    fun refresh() {
        // verify refresh preconditions
        val refreshPreconditionResult = refreshPreconditionValidator.validate(makeAdPreconditionValidatorParams(), logContext)
        if (refreshPreconditionResult is AdPreconditionResult.Failure) {
            return
        }

        // increase count
        manualRefreshCount += 1
        manualRefreshTimestamp = System.currentTimeMillis() / 1000 // required for manual refresh precondition

        // refresh controller
        adBlocker.refresh()

        //analytics
        analyticsManager.trackRefresh()

        // loadAdSlot checks for Destroyed, so a refresh after destroy can pass the preconditions
        // and still load nothing.
        loadAdSlot()
    }
    // endregion

    // region Private Methods
    /**
     * Schedules the next ad load based on the ad unit's refresh interval.
     */
    internal fun scheduleLoad() {
        // Without a configured unit there is no interval, so nothing is scheduled.
        adUnit?.let {
            scheduleLoad(it)
        }
    }

    private fun scheduleLoad(adUnit: PWAdUnit) {
        if (loadStatus == AdLoadStatus.Destroyed) {
            return
        }

        // get refresh time
        val refreshTimeSeconds = getRefreshIntervalSeconds(adUnit) ?: return
        // An interval of 0 or less turns auto refresh off for this unit.
        if (refreshTimeSeconds <= 0) {
            return
        }

        // schedule auto refresh
        val weakThis = WeakReference(this)
        // Seconds are converted to milliseconds; for example, 30 seconds becomes 30000 ms.
        autoRefreshService.scheduleAutoRefresh(refreshTimeSeconds * 1000L /* ms */) {
            val strongThis = weakThis.get() ?: return@scheduleAutoRefresh

            // While paused, the refresh is deferred instead of dropped; onResume then runs
            // loadAdSlot once.
            if (!strongThis.isForeground) {
                strongThis.needsLoadOnForeground = true
                return@scheduleAutoRefresh
            }

            strongThis.adBlocker.refresh()

            // analytics tracking
            strongThis.analyticsManager.trackRefresh()

            strongThis.loadAdSlot()
        }
    }

    /**
     * refresh.autoTime takes precedence over autorefreshTime. Example: autoTime 20 and
     * autorefreshTime 60 gives 20, and autoTime null with autorefreshTime 60 gives 60.
     */
    private fun getRefreshIntervalSeconds(adUnit: PWAdUnit): Int? {
        adUnit.refresh?.autoTime?.let { return it }
        return adUnit.autorefreshTime?.toInt()
    }

    private fun invalidateLoad() {
        autoRefreshService.invalidateLoad()
    }
    // endregion

    // region Protected Methods
    protected fun handleAdLoaded(source: String?) {
        logLoadSuccess()

        analyticsManager.trackAdNetworkAndFullAdLoadEnd(true, source)
        loadStatus = AdLoadStatus.Loaded
        listener?.onViewAdLoaded(this)
    }

    protected fun handleAdLoadFailed(error: PWAdError) {
        logLoadFailure(error.message ?: "")
        analyticsManager.trackAdNetworkAndFullAdLoadEnd(false)

        // Only a load in progress is marked Failed, so a late failure does not overwrite Destroyed
        // or another status.
        if (loadStatus == AdLoadStatus.Loading) {
            loadStatus = AdLoadStatus.Failed
        }
        listener?.onViewAdFailedToLoad(this, error)

        // After a failure the next attempt follows the normal refresh interval.
        scheduleLoad()
    }

    protected fun handleAdImpression() {
        logImpression()

        listener?.onViewAdImpression(this)

        // Each impression restarts the refresh timer, so refresh intervals are counted from
        // impressions.
        scheduleLoad()
    }

    protected fun handleAdClicked() {
        analyticsManager.trackAdClick()
        listener?.onViewAdClicked(this)
    }

    protected fun handleAdPaid(revenue: PWAdRevenue) {
        // The paid value is recorded as the load-to-impression revenue before the revenue listener
        // hears of it.
        analyticsManager.trackAdLoadToImpression(revenue.value)
        revenueListener?.onViewAdRevenuePaid(this, revenue)
    }

    /**
     * Returns true and logs an error when the view is already destroyed, so destroy can stop
     * early.
     */
    private fun conditionDestroyedLoadStatus(): Boolean {
        if (loadStatus == AdLoadStatus.Destroyed) {
            LoggerImpl.shared.error("adDestroyError", "ad already destroyed", logContext)
            return true
        }
        return false
    }

    /**
     * Returns the inner view, logging an error first when none has been created.
     */
    internal fun conditionInnerAdView(): ViewGroup? {
        if (innerAdView == null) {
            LoggerImpl.shared.error("adLoad", "ad internal representation not prepared", logContext)
        }
        return innerAdView
    }
    // endregion

    // region Private Methods: Logging
    internal fun logLoadSuccess() {
        val adSlotLogContext = (logContext?.toMutableMap() ?: mutableMapOf()).apply {
            this["requestTimestamp"] = requestTimestamp
        }

        val timestamp = System.currentTimeMillis()
        val duration = timestamp - requestTimestamp

        LoggerImpl.shared.info(
            "adNetworkRequestSuccess", data = adSlotLogContext + mapOf(
                "timestamp" to timestamp, "duration" to duration
            )
        )
    }

    private fun logLoadFailure(message: String) {
        val adSlotLogContext = (logContext?.toMutableMap() ?: mutableMapOf()).apply {
            this["requestTimestamp"] = requestTimestamp
        }

        val timestamp = System.currentTimeMillis()
        val duration = timestamp - requestTimestamp

        LoggerImpl.shared.error(
            "adNetworkRequestFail", message, adSlotLogContext + mapOf(
                "timestamp" to timestamp, "duration" to duration
            )
        )
    }

    /**
     * Impressions log only the time and the request timestamp, with no duration.
     */
    private fun logImpression() {
        val adSlotLogContext = (logContext?.toMutableMap() ?: mutableMapOf()).apply {
            this["requestTimestamp"] = requestTimestamp
        }

        val timestamp = System.currentTimeMillis()

        LoggerImpl.shared.info(
            "adImpression", data = adSlotLogContext + mapOf(
                "timestamp" to timestamp,
            )
        )
    }
    // endregion

    // region Sec Ad Reload
    @CallSuper
    override fun willStartPresentingAd(presenter: PWAdViewPresenter, refresh: Boolean) {
        if (!refresh) {
            invalidateLoad()
            removeInnerAdView()
        }
    }

    @CallSuper
    override fun didEndPresentingAd(presenter: PWAdViewPresenter, willRefresh: Boolean) {
        if (!willRefresh) {
            innerAdView?.let { view ->
                addInnerView(view)
                loadAdSlot()
            }
        }
    }
    // endregion

    // region Helpers
    internal fun createAdNetworkListener() = object : PWAdNetwork.AdListener {
        private val weakThis = WeakReference(this@PWViewAd)

        override fun onAdLoaded(ad: PWAd) {
            weakThis.get()?.handleAdLoaded(ad.source)
        }

        override fun onAdLoadFailed(error: PWAdError) {
            weakThis.get()?.handleAdLoadFailed(error)
        }

        override fun onAdExpanded() {
            // Expand and collapse go straight to the listener, without analytics or status
            // changes.
            weakThis.get()?.let { it.listener?.onViewAdOpened(it) }
        }

        override fun onAdCollapsed() {
            weakThis.get()?.let { it.listener?.onViewAdClosed(it) }
        }

        override fun onAdClicked() {
            weakThis.get()?.handleAdClicked()
        }

        override fun onAdImpression() {
            weakThis.get()?.handleAdImpression()
        }

        override fun onAdPaid(revenue: PWAdRevenue) {
            weakThis.get()?.handleAdPaid(revenue)
        }
    }

    /**
     * Applies a size requested by the network: the inner view gets pixel layout params converted
     * from dp, and this view is resized with setSize using the same dp values.
     */
    private fun createAdSizeManager() = object : PWAdNetwork.AdSizeManager {
        override fun resizeAdView(widthDp: Int, heightDp: Int) {
            val context = internalContext ?: context
            // update internal view
            (innerAdView)?.layoutParams = LinearLayout.LayoutParams(
                widthDp.dpToPx(context), heightDp.dpToPx(context)
            )
            // update this view using attributes
            this@PWViewAd.setSize(widthDp, heightDp)
        }
    }
    // endregion

    // region AdBlockerDelegate
    override fun onRequestReload() {
        // The reload runs in a main-dispatcher coroutine, so loadAdSlot and its view work stay on
        // the UI thread.
        mainScope.launch {
            loadAdSlot()
        }
    }
    // endregion

    // region Ad Reporting
    open fun reportAd(report: PWAdReport, completion: (Boolean) -> Unit) {
        // The report runs in a main-dispatcher coroutine with this view as its target, and
        // completion receives its boolean result there.
        mainScope.launch {
            val success = securityService.reportAd(report, PWAdReportTarget.ViewTarget(this@PWViewAd))
            completion(success)
        }
    }
    // endregion
}
