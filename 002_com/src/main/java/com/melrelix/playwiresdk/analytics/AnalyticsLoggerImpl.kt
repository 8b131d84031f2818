/*
 * Builds analytics event maps and hands them to an AnalyticsClient. configureBaseParams fills a
 * shared map of publisher, device, screen and app fields and records the user id;
 * setScreenOrientation and setCountryCode later replace or add single keys in that map. Each log
 * method copies the shared map through createEvent, stamps an event type and a UTC timestamp, and
 * chains private extension helpers that add request, ad slot and user fields before wrapping the
 * map in an AnalyticsEvent. Logger and benchmark events also carry the session sampling ticket.
 * configureBaseParams should run before logging, or events go out without device and app fields,
 * with an empty uuid and has_idfa false.
 */
package com.melrelix.playwiresdk.analytics

import android.app.Application
import android.content.res.Resources
import android.os.Build
import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.extensions.screenOrientationString
import com.melrelix.playwiresdk.extensions.versionName
import com.melrelix.playwiresdk.misc.AdTrackingDetector
import com.melrelix.playwiresdk.misc.AdTrackingDetectorImpl
import com.melrelix.playwiresdk.misc.UUIDUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Suppress("MaxLineLength")
internal class AnalyticsLoggerImpl(
    private val application: Application = PlaywireSDK.app!!,
    private val client: AnalyticsClient = AnalyticsClientImpl.shared,
    private val adTrackingDetector: AdTrackingDetector = AdTrackingDetectorImpl(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

) : AnalyticsLogger {
    companion object {

        /**
         * Lazily created on first access; the default constructor arguments read PlaywireSDK.app
         * with !!, so that first access throws if the app is still null.
         */
        val shared: AnalyticsLogger by lazy { AnalyticsLoggerImpl() }
    }

    /**
     * SimpleDateFormat is not thread-safe, so createEvent formats under a lock on this instance;
     * the pattern keeps millisecond precision.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)
    /**
     * Each update assigns a new map rather than mutating one, so createEvent always copies a
     * complete snapshot, and the volatile write makes the new reference visible to other threads.
     */
    @Volatile
    private var baseParams: Map<String, Any> = emptyMap()
    /**
     * Stays false until the tracking check started in configureBaseParams completes, so events
     * logged earlier report has_idfa as false.
     */
    private var hasIdfa: Boolean = false
    private var userId: String = ""

    init {
        // Timestamps are written in UTC whatever the device's own time zone is.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun configureBaseParams(
        userId: String,
        publisherId: String,
        appId: String,
        screenOrientation: Int,
    ) {
        // System resources give the display metrics of the whole physical screen.
        val metrics = Resources.getSystem().displayMetrics

        this.userId = userId
        // The plus operator merges maps, so calling this again overwrites these keys with new
        // values while keeping any country already set.
        baseParams += mapOf(
            "publisher_id" to publisherId,
            "app_id" to appId,

            "os_name" to "android",
            "os_version" to Build.VERSION.RELEASE,
            "device_type" to deviceType,
            "device_model" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),

            "sdk_name" to "playwire",
            "sdk_version" to "13.1.0-alpha.3",

            "screen_width" to metrics.widthPixels,
            "screen_height" to metrics.heightPixels,
            "screen_scale" to metrics.density,
            "screen_orientation" to screenOrientation.screenOrientationString,

            "app_bundle_id" to application.packageName,
            "app_version" to application.versionName
        )

        // The tracking check runs on the scope rather than blocking the caller; its result is
        // picked up by later events through addUserParams.
        scope.launch {
            hasIdfa = adTrackingDetector.isTrackingEnabled()
        }
    }

    override fun setScreenOrientation(screenOrientation: Int) {
       // Only the screen_orientation key is replaced; every other base field keeps its value.
       baseParams += mapOf("screen_orientation" to screenOrientation.screenOrientationString)
    }

    override fun setCountryCode(code: String) {
       baseParams += mapOf("country" to code)
    }

    override fun logSessionStart(sessionId: String) {
        // The session id itself becomes the event id instead of a generated prefixed id.
        val event = createEvent("ramp_sessions")
            .add("id", sessionId)
            .addUserParams()
            .toAnalyticsEvent()
        client.log(listOf(event))
    }

    override fun logConfigRequest(requestKey: AnalyticsRequestKey) {
        // Config logs share the "loggers" event type and differ only by name; the session sampling
        // ticket goes with the event.
        val event = createEvent("loggers")
            .addId("app_loggers")
            .add("level", "INFO")
            .add("name", "config_request")
            .addUserParams()
            .addRequestKey(requestKey)
            .add("log", mapOf("data" to mapOf<String, Any>())) // Empty data because there are no parameters
            .toAnalyticsEvent(requestKey.sessionSamplingTicket)
            client.log(listOf(event))
    }

    override fun logConfigResponse(requestKey: AnalyticsRequestKey, success: Boolean) {
        val event = createEvent("loggers")
            .addId("app_loggers")
            .add("level", "INFO")
            .add("name", "config_response")
            .addUserParams()
            .addRequestKey(requestKey)
            .add("log", mapOf("data" to mapOf("success" to success)))
            .toAnalyticsEvent(requestKey.sessionSamplingTicket)
        client.log(listOf(event))
    }

    override fun logAdRequest(
        requestKey: AnalyticsRequestKey,
        adSlotState: AnalyticsAdSlotState
    ) {
        // Unlike the other ad events, the request id becomes the event id and ramp_session_id is
        // set directly, so this event has no request_id field and no sampling ticket.
        val event = createEvent("ad_request")
            .add("id", requestKey.requestId)
            .add("ramp_session_id", requestKey.sessionId)
            .addUserParams()
            .addAdSlotState(adSlotState)
            .toAnalyticsEvent()
        client.log(listOf(event))
    }

    override fun logAdResponse(
        requestKey: AnalyticsRequestKey,
        adSlotState: AnalyticsAdSlotState,
        success: Boolean
    ) {
        val event = createEvent("ad_response")
            .addId("app_ad_response")
            .addUserParams()
            .addRequestKey(requestKey)
            .addAdSlotState(adSlotState)
            .add("success", success)
            .toAnalyticsEvent()
        client.log(listOf(event))
    }

    override fun logAdImpression(
        requestKey: AnalyticsRequestKey,
        adSlotState: AnalyticsAdSlotState,
        revenue: Double
    ) {
        // The revenue value is reported under the "cpm" key.
        val event = createEvent("ad_impressions")
            .addId("app_impression")
            .addUserParams()
            .addRequestKey(requestKey)
            .addAdSlotState(adSlotState)
            .add("cpm", revenue)
            .toAnalyticsEvent()
        client.log(listOf(event))
    }

    override fun logAdClick(
        requestKey: AnalyticsRequestKey,
        adSlotState: AnalyticsAdSlotState
    ) {
        val event = createEvent("ad_click")
            .addId("app_click")
            .addUserParams()
            .addRequestKey(requestKey)
            .addAdSlotState(adSlotState)
            .toAnalyticsEvent()
        client.log(listOf(event))
    }

    override fun logAdNetworkAndFullAdLoad(
        requestKey: AnalyticsRequestKey,
        adSlotState: AnalyticsAdSlotState,
        bidderDurations: Map<PWAdServerType, Long>,
        adNetworkAdLoadDuration: Long?,
        fullAdLoadDuration: Long?,
    ) {
        // Events are ordered as bidder benchmarks, then ad network, then full ad load, and all are
        // sent in one client call; with an empty map and both durations null, that call gets an
        // empty list.
        val events = mutableListOf<AnalyticsEvent>()

        // Create an event for each bidder duration
        val bidderEvents = createBidderEvents(requestKey, adSlotState, bidderDurations)
        events.addAll(bidderEvents)

        // And one event for ad network duration
        adNetworkAdLoadDuration?.let {
            val event = createAdNetworkAdLoadEvent(requestKey, adSlotState, it)
            events.add(event)
        }

        // And full ad load
        fullAdLoadDuration?.let {
            events.add(createFullAdLoadEvent(requestKey, adSlotState, it))
        }

        client.log(events)
    }

    override fun logFullAdLoadToImpression(
        requestKey: AnalyticsRequestKey,
        adSlotState: AnalyticsAdSlotState,
        duration: Long
    ) {
        val event = createEvent("benchmarks")
            .addId("app_benchmark")
            .addEventName("benchmark_fullAdLoadToImpressionTime")
            .addDuration(duration)
            .addAdUnitAlias(adSlotState.adUnitAlias)
            .addUserParams()
            .addRequestKey(requestKey)
            .toAnalyticsEvent(samplingTicket = requestKey.sessionSamplingTicket)
        client.log(listOf(event))
    }

    private fun createBidderEvents(
        requestKey: AnalyticsRequestKey,
        adSlotState: AnalyticsAdSlotState,
        bidderDurations: Map<PWAdServerType, Long>,
    ): List<AnalyticsEvent> {
        val bidderEvents = mutableListOf<AnalyticsEvent>()
        // Each Amazon entry becomes one benchmark event named benchmark_amzAdRequestTime carrying
        // that entry's duration.
        for ((bidder, duration) in bidderDurations) {
            when (bidder) {
                PWAdServerType.Amazon -> {
                    val eventName = "benchmark_amzAdRequestTime"
                    val event = createEvent("benchmarks")
                        .addId("app_benchmark")
                        .addEventName(eventName)
                        .addUserParams()
                        .addRequestKey(requestKey)
                        .addAdUnitAlias(adSlotState.adUnitAlias)
                        .addDuration(duration)
                        .toAnalyticsEvent(samplingTicket = requestKey.sessionSamplingTicket)
                    bidderEvents.add(event)
                }
            }
        }
        return bidderEvents
    }

    private fun createAdNetworkAdLoadEvent(
        requestKey: AnalyticsRequestKey,
        adSlotState: AnalyticsAdSlotState,
        adNetworkAdLoadDuration: Long,
    ) : AnalyticsEvent {
        // Without an ad network type the name falls back to "bidding", giving
        // benchmark_biddingAdRequestTime.
        val adNetworkLogName = adSlotState.adNetworkType?.serverName ?: "bidding"
        val eventName = "benchmark_${adNetworkLogName}AdRequestTime"

        return createEvent("benchmarks")
            .addId("app_benchmark")
            .addEventName(eventName)
            .addUserParams()
            .addRequestKey(requestKey)
            .addAdUnitAlias(adSlotState.adUnitAlias)
            .addDuration(adNetworkAdLoadDuration)
            .toAnalyticsEvent(samplingTicket = requestKey.sessionSamplingTicket)
    }

    private fun createFullAdLoadEvent(
        requestKey: AnalyticsRequestKey,
        adSlotState: AnalyticsAdSlotState,
        fullAdLoadDuration: Long
    ): AnalyticsEvent {
        return createEvent("benchmarks")
            .addId("app_benchmark")
            .addEventName("benchmark_fullAdRequestTime")
            .addUserParams()
            .addRequestKey(requestKey)
            .addAdUnitAlias(adSlotState.adUnitAlias)
            .addDuration(fullAdLoadDuration)
            .toAnalyticsEvent(samplingTicket = requestKey.sessionSamplingTicket)
    }

    /**
     * Copying the snapshot keeps per-event fields out of the shared base map; event_type and
     * timestamp are set after the copy, so they win over any base keys with the same names.
     */
    private fun createEvent(type: String): MutableMap<String, Any> {
        return baseParams
            .toMutableMap()
            .add("event_type", type)
            .add("timestamp", synchronized(dateFormat) { dateFormat.format(Date()) })
    }

    /**
     * set overwrites an existing key, so in a chain the last helper to write a key decides its
     * value.
     */
    private fun MutableMap<String, Any>.add(key: String, value: Any): MutableMap<String, Any> {
        set(key, value)
        return this
    }

    /**
     * Each call generates a fresh prefixed id, so no two events built this way share one.
     */
    private fun MutableMap<String, Any>.addId(prefix: String) = add("id", UUIDUtils.prefixed(prefix))

    /**
     * userId and hasIdfa are read at build time, so an event reflects whatever configureBaseParams
     * and the tracking check have stored by then.
     */
    private fun MutableMap<String, Any>.addUserParams(): MutableMap<String, Any> {
        return add("uuid", userId)
            .add("has_idfa", hasIdfa)
    }

    private fun MutableMap<String, Any>.addEventName(eventName: String) = add("event_name", eventName)

    private fun MutableMap<String, Any>.addDuration(duration: Long) = add("duration", duration)

    private fun MutableMap<String, Any>.addAdUnitAlias(adUnitAlias: String) = add("ad_unit_alias", adUnitAlias)

    /**
     * Pairs the request id with its session id so a request's events can be joined to the session.
     */
    private fun MutableMap<String, Any>.addRequestKey(requestKey: AnalyticsRequestKey) =
        add("request_id", requestKey.requestId)
            .add("ramp_session_id", requestKey.sessionId)

    /**
     * network_type uses the same "bidding" fallback as the ad network benchmark name, so both
     * fields agree for one slot.
     */
    private fun MutableMap<String, Any>.addAdSlotState(adSlotState: AnalyticsAdSlotState): MutableMap<String, Any> {
        this.addAdUnitAlias(adSlotState.adUnitAlias)

        val adNetworkLogName = adSlotState.adNetworkType?.serverName ?: "bidding"

        return add("network_type", adNetworkLogName)
            .add("ad_format", adSlotState.adMode.string)
            .add("size", adSlotState.adSize.toString())
            .add("refresh_cnt", adSlotState.refreshCount)
            .add("refresh_int", adSlotState.refreshInterval)
            .apply {
                // The map holds only non-null values, so a missing demand source leaves the key
                // out entirely.
                adSlotState.demandSource?.let { add("demand_source", it) }
            }
    }

    /**
     * A null ticket is the default; only logger and benchmark events pass the session sampling
     * ticket.
     */
    private fun MutableMap<String, Any>.toAnalyticsEvent(
        samplingTicket: Double? = null
    ): AnalyticsEvent {
        return AnalyticsEvent(this, samplingTicket = samplingTicket)
    }

    @Suppress("MagicNumber")
    private val deviceType: String
        get() {
            // Evaluated on every read from the application's current configuration; for example, a
            // smallest width of 411dp yields "phone" and 800dp yields "tablet".
            return application.resources.configuration.let {
                when {
                    // unknown device type (when returned by SWD is 0)
                    it.smallestScreenWidthDp == 0 -> "unknown"

                    // A smallest width of 600dp or more counts as a tablet
                    it.smallestScreenWidthDp >= 600 -> "tablet"

                    else -> "phone"
                }
            }
        }
}
