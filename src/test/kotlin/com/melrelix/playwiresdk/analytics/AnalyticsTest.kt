package com.melrelix.playwiresdk.analytics

import android.app.Activity
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.SdkTestBase
import com.melrelix.playwiresdk.extensions.defaultAnalyticsQueueFile
import com.melrelix.playwiresdk.logger.LogLevel
import com.melrelix.playwiresdk.logger.LogWriter
import com.melrelix.playwiresdk.misc.AppLifecycleMonitorImpl
import com.melrelix.playwiresdk.misc.KeyValueStore
import com.melrelix.playwiresdk.misc.KeyValueStoreImpl
import com.melrelix.playwiresdk.misc.NetworkMonitorImpl
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : SdkTestBase() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var sessions: AnalyticsSessionManagerImpl
    private var logLines = 0
    private val queue get() = activity.application.defaultAnalyticsQueueFile

    /**
     * The analytics parts made afresh on this test's app and wired as their shared instances are (those
     * stay bound to the app of the first test in this JVM that started the SDK).
     */
    @Before
    fun wireAnalytics() {
        logLines = if (Files.exists(server.log)) Files.readAllLines(server.log).size else 0
        val app = activity.application
        val store = AnalyticsEventStoreImpl(queue)
        val client = AnalyticsClientImpl(store, AnalyticsEventUploaderImpl(store), networkMonitor = NetworkMonitorImpl(app),
            appLifecycleMonitor = AppLifecycleMonitorImpl(app), scope = scope)
        PlaywireSDK.analyticsClient = client
        PlaywireSDK.analyticsLogger = AnalyticsLoggerImpl(app, client)
        useSessions(KeyValueStoreImpl(app))
    }

    @After
    fun unwireAnalytics() {
        scope.cancel()
        PlaywireSDK.analyticsClient = null
        PlaywireSDK.analyticsLogger = null
        PlaywireSDK.analyticsRequestKeyProvider = null
    }

    @Test
    fun startEventsReachTheAnalyticsUrlAsJsonWithTheBaseParameters() {
        assertEquals(true to null, start())
        background()
        waitFor { posted().any { it["name"] == "config_response" } }

        val events = posted()
        assertEquals(listOf("config_request", "config_response", "ramp_sessions"),
            events.mapNotNull { it["name"] ?: it["event_type"] }.sorted())
        for (event in events) {
            assertEquals("1024", event["publisher_id"])
            assertEquals("example-app", event["app_id"])
            assertEquals("android", event["os_name"])
            assertEquals("13.1.0-alpha.3", event["sdk_version"])
            assertEquals(activity.packageName, event["app_bundle_id"])
            assertEquals(sessions.sessionId, event["ramp_session_id"] ?: event["id"])
        }
    }

    @Test
    fun aFailedUploadKeepsItsEventsForTheNextFlush() {
        val uploadErrors = mutableListOf<String>()
        PlaywireSDK.setLogLevel(LogLevel.ERROR)
        PlaywireSDK.addLogWriter(object : LogWriter {
            override fun write(level: LogLevel, message: String) {
                if (message.startsWith("[analyticsEventUpload]")) uploadErrors += message
            }
        })
        // This app's analytics url is on a host that resolves nowhere.
        assertEquals(true to null, start(appId = "offline-analytics-app"))
        background()
        waitFor { uploadErrors.isNotEmpty() }
        assertTrue(uploadErrors.isNotEmpty())
        assertEquals(emptyList<Map<String, String?>>(), posted())

        // The app starts again with a config whose url answers: the kept events go with the flush.
        PlaywireSDK.reset()
        PlaywireSDK.analyticsSessionManager = sessions
        assertEquals(true to null, start())
        val kept = { posted().filter { it["app_id"] == "offline-analytics-app" } }
        waitFor { kept().any { it["name"] == "config_response" } }
        assertEquals(listOf("config_request", "config_response", "ramp_sessions"),
            kept().mapNotNull { it["name"] ?: it["event_type"] }.sorted())
    }

    @Test
    fun samplingRateZeroSendsNoSampledEvent() {
        // Relaunched within its session, the app's start logs only config events, which are sampled.
        useSessions(seededSession(startedMinutesAgo = 0))
        assertEquals(true to null, start(appId = "unsampled-app"))
        background()
        waitFor { queue.exists() && queue.readText() == "[]" }

        assertEquals("[]", queue.readText())
        assertEquals(emptyList<Map<String, String?>>(), posted())
    }

    @Test
    fun theSessionRollsOverThirtyMinutesAfterItStarted() {
        useSessions(seededSession(startedMinutesAgo = 29))
        assertEquals("app_session_seeded", sessions.sessionId)

        useSessions(seededSession(startedMinutesAgo = 31))
        val next = sessions.sessionId
        assertNotEquals("app_session_seeded", next)
        assertEquals(next, sessions.sessionId)
        // The new session's start is logged.
        waitFor { queue.exists() && next in queue.readText() }
        assertTrue(next in queue.readText())
    }

    private fun useSessions(store: KeyValueStore) {
        sessions = AnalyticsSessionManagerImpl(PlaywireSDK.analyticsLogger!!, store)
        PlaywireSDK.analyticsSessionManager = sessions
        PlaywireSDK.analyticsRequestKeyProvider = AnalyticsRequestKeyProviderImpl(sessions)
    }

    /** The app's stored session, started the given minutes ago (the session manager reads the clock). */
    private fun seededSession(startedMinutesAgo: Long) = KeyValueStoreImpl(activity.application).apply {
        setString("session_id", "app_session_seeded")
        setLong("session_start_time", System.currentTimeMillis() - startedMinutesAgo * 60_000)
        setFloat("session_sampling_ticket", 0.5f)
    }

    /** The app goes to the background (a flush): an activity opens and stops, leaving none started. */
    private fun background() {
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
    }

    /** The events of this test's user that the stand-in got on the analytics url, as text values. */
    private fun posted(): List<Map<String, String?>> =
        (if (Files.exists(server.log)) Files.readAllLines(server.log).drop(logLines) else emptyList())
            .filter { it.startsWith("POST /events ") }
            .flatMap { Json.parseToJsonElement(it.removePrefix("POST /events ")).jsonArray }
            .map { event -> event.jsonObject.mapValues { (it.value as? JsonPrimitive)?.content } }
            .filter { it["uuid"] == sessions.userId }
}
