/*
 * Builds analytics events as string-keyed maps and passes them to
 * RampAnalyticsNetworkClient.shared. configureBaseParams gathers device, screen and app fields and
 * stores them in baseParams. createEvent copies baseParams into every event and adds event_type
 * and a UTC timestamp, then chained MutableMap extensions append user, request-key, slot and
 * duration fields. Each public log method sends one event, except logAdNetworkAndFullAdLoad, which
 * batches bidder and load benchmarks into one call. Config and benchmark events carry the request
 * key's sessionSamplingTicket, and the other events pass none.
 */
package com.melrelix.playwiresdk.analytics.ramp

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.analytics.AdSlotState
import com.melrelix.playwiresdk.analytics.AdUnitRequestTracker
import com.melrelix.playwiresdk.analytics.RequestKey
import com.melrelix.playwiresdk.newUuid
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so the only instance is the shared one in the companion object.
 */
internal class RampAnalyticsLogger private constructor() : AnalyticsLogger {

    companion object {
        val shared = RampAnalyticsLogger()
        private const val VALUE_UNKNOWN = "unknown"
    }

    /**
     * A getter rather than a stored field, so RampAnalyticsNetworkClient.shared is read again on
     * every access instead of being captured once.
     */
    private val client get() = RampAnalyticsNetworkClient.shared
    /**
     * SimpleDateFormat is not thread-safe, so every use in createEvent is wrapped in synchronized
     * on this instance.
     */
    private val dateFormat: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /**
     * Never mutated in place. Each update builds a new map and publishes it with one assignment,
     * so createEvent always copies a complete map.
     */
    @Volatile
    private var baseParams: Map<String, Any> = mapOf()
    /**
     * Set by configureBaseParams and read by addUserParams. Events built before configuration
     * carry the initial values.
     */
    private var hasIdfa = false
    private var userId = ""

    /**
     * Must run before logging for events to carry device and app fields. Until then, createEvent
     * copies an empty map.
     */
    suspend fun configureBaseParams(context: Context, userId: String, publisherId: String, appId: String) {
        // Display and configuration reads happen on the main dispatcher. hasIdfa switches to IO
        // itself for its blocking lookup.
        withContext(Dispatchers.Main) {
            // These are the system-wide display metrics, not those of any particular activity's
            // window.
            val screen = Resources.getSystem().displayMetrics
            val screenWidth = screen.widthPixels
            val screenHeight = screen.heightPixels
            val screenScale = screen.density
            val screenOrientation = context.resources.configuration.orientation
            val userHasIdfa = hasIdfa(context)

            this@RampAnalyticsLogger.userId = userId
            hasIdfa = userHasIdfa

            val params = mapOf(
                "publisher_id" to publisherId,
                "app_id" to appId,
                "os_name" to "android",
                "os_version" to Build.VERSION.RELEASE,
                "device_type" to "mobile",
                "device_model" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                "sdk_name" to "playwire",
                "sdk_version" to "12.1.0",
                "screen_width" to screenWidth,
                "screen_height" to screenHeight,
                "screen_scale" to screenScale,
                "screen_orientation" to toScreenOrientationString(screenOrientation),
                "app_bundle_id" to context.packageName,
                "app_version" to getVersionName(context),
            )
            // Map plus map lets the right side win. Calling this again replaces all these keys,
            // and keys set elsewhere, such as a later screen_orientation, are kept or overwritten.
            baseParams = baseParams + params
        }
    }

    /**
     * Replaces only screen_orientation. Values outside the four handled constants are stored as
     * "unknown".
     */
    fun updateScreenOrientation(screenOrientation: Int) {
        baseParams = baseParams + mapOf(
            "screen_orientation" to toScreenOrientationString(screenOrientation),
        )
    }

    override fun logSessionStart(sessionId: String) {
        val event = createEvent("ramp_sessions")
            .add("id", sessionId)
            .addUserParams()
            .toAnalyticsEvent()
        // Session events pass no sampling ticket, unlike config and benchmark events.
        client.log(listOf(event))
    }

    override fun logConfigRequest(requestKey: RequestKey) {
        val event = createEvent("loggers")
            .addId("app_loggers")
            .add("level", "INFO")
            .add("name", "config_request")
            .addUserParams()
            .addRequestKey(requestKey)
            .add("log", mapOf("data" to mapOf<String, Any>()))
            .toAnalyticsEvent(requestKey.sessionSamplingTicket)
        client.log(listOf(event))
    }

    override fun logConfigResponse(requestKey: RequestKey, success: Boolean) {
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

    override fun logAdRequest(requestKey: RequestKey, adSlotState: AdSlotState) {
        // Unlike the other ad events, the id here is the request id itself, and request_id is not
        // added.
        val event = createEvent("ad_request")
            .add("id", requestKey.requestId)
            .add("ramp_session_id", requestKey.sessionId)
            .addUserParams()
            .addAdSlotState(adSlotState)
            .toAnalyticsEvent()
        client.log(listOf(event))
    }

    override fun logAdResponse(requestKey: RequestKey, adSlotState: AdSlotState, success: Boolean) {
        val event = createEvent("ad_response")
            .addId("app_ad_response")
            .addUserParams()
            .addRequestKey(requestKey)
            .addAdSlotState(adSlotState)
            .add("success", success)
            .toAnalyticsEvent()
        client.log(listOf(event))
    }

    override fun logAdImpression(requestKey: RequestKey, adSlotState: AdSlotState, revenue: Double) {
        val event = createEvent("ad_impressions")
            .addId("app_impression")
            .addUserParams()
            .addRequestKey(requestKey)
            .addAdSlotState(adSlotState)
            .add("cpm", revenue)
            .toAnalyticsEvent()
        client.log(listOf(event))
    }

    override fun logAdNetworkAndFullAdLoad(requestTracker: AdUnitRequestTracker) {
        // Order in the batch is bidder events, then the ad network load event, then the full load
        // event. If the tracker has no bidders and neither duration is set, client.log receives an
        // empty list.
        val events: MutableList<AnalyticsEvent> = arrayListOf()
        events.addAll(createBidderEvents(requestTracker))
        createAdNetworkAdLoadEvent(requestTracker)?.let(events::add)
        createFullAdLoadEvent(requestTracker)?.let(events::add)

        client.log(events)
    }

    override fun logFullAdLoadToImpression(requestTracker: AdUnitRequestTracker) {
        // Nothing is logged when adImpressionDuration is null.
        requestTracker.adImpressionDuration?.let {
            val event = createEvent("benchmarks")
                .addId("app_benchmark")
                .addEventName("benchmark_fullAdLoadToImpressionTime")
                .addDuration(it)
                .addAdUnitAlias(requestTracker.adUnitAlias)
                .addRequestKey(requestTracker.requestKey)
                .toAnalyticsEvent(requestTracker.requestKey.sessionSamplingTicket)
            client.log(listOf(event))
        }
    }

    /**
     * @return List of bidder events, one per bidder duration.
     * */
    private fun createBidderEvents(requestTracker: AdUnitRequestTracker): List<AnalyticsEvent> {
        val events = arrayListOf<AnalyticsEvent>()
        // Builds one event per map entry, so an empty bidderDurations gives an empty list.
        for ((bidder, duration) in requestTracker.bidderDurations) {
            // The when is an expression with no else branch, so it must cover every PWAdServerType
            // value. Adding a value breaks compilation here until it gets a branch.
            val eventName = when (bidder) {
                PWAdServerType.Amazon -> "benchmark_amzAdRequestTime"
            }
            events.add(
                createEvent("benchmarks")
                    .addId("app_benchmark")
                    .addEventName(eventName)
                    .addRequestKey(requestTracker.requestKey)
                    .addAdUnitAlias(requestTracker.adUnitAlias)
                    .addDuration(duration)
                    .toAnalyticsEvent(requestTracker.requestKey.sessionSamplingTicket)
            )
        }
        return events
    }

    /**
     * @return Null when key parameters are not available.
     * */
    private fun createAdNetworkAdLoadEvent(requestTracker: AdUnitRequestTracker): AnalyticsEvent? {
        // The return inside this inline let returns from the function. Reaching the final return
        // means the duration was null.
        requestTracker.adNetworkAdLoadDuration?.let { duration ->
            val adNetworkLogName = requestTracker.adNetworkType?.serverName ?: "bidding"
            return createEvent("benchmarks")
                .addId("app_benchmark")
                .addEventName("benchmark_${adNetworkLogName}AdRequestTime")
                .addRequestKey(requestTracker.requestKey)
                .addAdUnitAlias(requestTracker.adUnitAlias)
                .addDuration(duration)
                .toAnalyticsEvent(requestTracker.requestKey.sessionSamplingTicket)
        }
        return null
    }

    /**
     * @return Null when key parameters are not available.
     * */
    private fun createFullAdLoadEvent(requestTracker: AdUnitRequestTracker): AnalyticsEvent? {
        requestTracker.fullAdLoadDuration?.let { duration ->
            return createEvent("benchmarks")
                .addId("app_benchmark")
                .addEventName("benchmark_fullAdRequestTime")
                .addRequestKey(requestTracker.requestKey)
                .addAdUnitAlias(requestTracker.adUnitAlias)
                .addDuration(duration)
                .toAnalyticsEvent(requestTracker.requestKey.sessionSamplingTicket)
        }
        return null
    }

    /**
     * Copies baseParams so per-event keys never touch the shared map. event_type and timestamp
     * overwrite any base key of the same name.
     */
    private fun createEvent(type: String): MutableMap<String, Any> {
        return baseParams.toMutableMap()
            .add("event_type", type)
            .add("timestamp", synchronized(dateFormat) { dateFormat.format(Date()) })
    }

    /**
     * Returns the same map so calls can be chained. A later add with the same key overwrites the
     * earlier value.
     */
    private fun MutableMap<String, Any>.add(key: String, value: Any) =
        apply { put(key, value) }

    private fun MutableMap<String, Any>.addId(prefix: String) =
        add("id", newUuid(prefix))

    private fun MutableMap<String, Any>.addUserParams() =
        add("uuid", userId)
            .add("has_idfa", hasIdfa)

    private fun MutableMap<String, Any>.addEventName(eventName: String) =
        add("event_name", eventName)

    private fun MutableMap<String, Any>.addDuration(duration: Long) =
        add("duration", duration)

    private fun MutableMap<String, Any>.addAdUnitAlias(adUnitAlias: String) =
        add("ad_unit_alias", adUnitAlias)

    private fun MutableMap<String, Any>.addRequestKey(requestKey: RequestKey) =
        add("request_id", requestKey.requestId)
            .add("ramp_session_id", requestKey.sessionId)

    /**
     * network_type falls back to "bidding" when the slot has no network type, matching the
     * benchmark event naming.
     */
    private fun MutableMap<String, Any>.addAdSlotState(adSlotState: AdSlotState) =
        addAdUnitAlias(adSlotState.adUnitAlias)
            .add("network_type", adSlotState.adNetworkType?.serverName ?: "bidding")
            .add("ad_format", adSlotState.adMode.string)
            .add("size", adSlotState.adSize.toString())
            .add("refresh_cnt", adSlotState.refreshCount)
            .add("refresh_int", adSlotState.refreshInterval)

    /**
     * samplingTicket defaults to null for events that are not sampled by session ticket.
     */
    private fun Map<String, Any>.toAnalyticsEvent(samplingTicket: Double? = null): AnalyticsEvent {
        return AnalyticsEvent(this, samplingTicket)
    }

    /**
     * Falls back to "unknown" when versionName is null, the package manager is null, or the lookup
     * throws, such as NameNotFoundException.
     */
    private fun getVersionName(context: Context): String {
        return try {
            val pInfo = context.packageManager?.getPackageInfoCompat(context.packageName)
            pInfo?.versionName ?: VALUE_UNKNOWN
        } catch (_: Exception) {
            VALUE_UNKNOWN
        }
    }

    @Suppress("DEPRECATION")
    private fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo {
        // From API 33 the PackageInfoFlags overload is used, and older releases use the int-flags
        // overload. Both use default flags of 0.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            getPackageInfo(packageName, flags)
        }
    }

    private suspend fun hasIdfa(context: Context): Boolean {
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not be called on the main
        // thread, hence the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // True only when the lookup succeeds and returns a non-null id that passes the filter
            // below. Any exception, including missing Play services, yields false.
            try {
                AdvertisingIdClient.getAdvertisingIdInfo(context).id
                    ?.takeIf { it != "00000000-0000-0000-0000-000000000000" } != null
            } catch (_: Exception) {
                false
            }
        }
    }

    private fun toScreenOrientationString(value: Int): String {
        // Accepts both Configuration orientation constants and the ActivityInfo sensor constants.
        // For example, ORIENTATION_LANDSCAPE maps to "landscape", and any unmatched value maps to
        // "unknown".
        return when (value) {
            Configuration.ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> "landscape"
            Configuration.ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT -> "portrait"
            else -> VALUE_UNKNOWN
        }
    }
}
