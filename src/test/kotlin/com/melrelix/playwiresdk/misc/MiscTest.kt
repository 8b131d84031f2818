package com.melrelix.playwiresdk.misc

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.analytics.AnalyticsEvent
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows

@RunWith(RobolectricTestRunner::class)
class MiscTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun clearApp() {
        PlaywireSDK.app = null
    }

    @Test
    fun anyValuesRoundTrip() {
        val event = AnalyticsEvent(
            mapOf(
                "s" to "x", "i" to 3, "f" to 2.625f, "d" to 0.05, "b" to true, "n" to "5",
                "log" to mapOf("data" to mapOf("success" to false)), "list" to listOf(1, "a", listOf(true)),
            ),
            0.03,
        )
        val json = Json { ignoreUnknownKeys = true }
        val text = json.encodeToString(listOf(event))
        assertEquals(
            """[{"data":{"s":"x","i":3,"f":2.625,"d":0.05,"b":true,"n":"5","log":{"data":{"success":false}},""" +
                """"list":[1,"a",[true]]},"samplingTicket":0.03}]""",
            text,
        )
        val back = json.decodeFromString<List<AnalyticsEvent>>(text).single()
        assertEquals(3L, back.data["i"])
        assertEquals("5", back.data["n"])
        assertEquals(mapOf("data" to mapOf("success" to false)), back.data["log"])
        assertEquals(text, json.encodeToString(listOf(back)))
        assertEquals("""[{"a":1}]""", Json.encodeToString(AnyValueSerializer, listOf(mapOf("a" to 1))))
    }

    @Test
    fun httpClientPostsAndThrowsOnNon2xx() = runBlocking {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var received = ""
        server.createContext("/ok") { exchange ->
            received = exchange.requestMethod + " " + exchange.requestHeaders.getFirst("Content-Type") + " " +
                exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.createContext("/bad") { exchange ->
            exchange.sendResponseHeaders(500, -1)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            HTTPClientImpl.shared.sendRequest("$base/ok", HTTPMethod.POST, """[{"a":1}]""", null)
            assertEquals("""POST application/json; charset=utf-8 [{"a":1}]""", received)
            try {
                HTTPClientImpl.shared.sendRequest("$base/bad", HTTPMethod.POST, "[]", null)
                fail("a 500 must throw")
            } catch (_: Exception) {
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun keyValueStoreUsesPlaywirePrefs() {
        PlaywireSDK.app = app
        val store = KeyValueStoreImpl()
        assertNull(store.getString("a"))
        assertEquals(0L, store.getLong("l", 0))
        store.setString("a", "x")
        store.setLong("l", 7)
        store.setFloat("f", 0.5f)
        val reopened = KeyValueStoreImpl()
        assertEquals("x", reopened.getString("a"))
        assertEquals(7L, reopened.getLong("l", 0))
        assertEquals(0.5f, reopened.getFloat("f", 0f))
        assertEquals("x", app.getSharedPreferences("playwire_prefs", Context.MODE_PRIVATE).getString("a", null))
        assertNull(KeyValueStoreImpl(null).getString("a"))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun currentActivityTracker() {
        CurrentActivityTracker.register(app)
        val next = CurrentActivityTracker.nextResumedActivity()
        val first = Robolectric.buildActivity(Activity::class.java).create().start()
        assertSame(first.get(), CurrentActivityTracker.activity)
        assertFalse(next.isCompleted)
        first.resume()
        assertSame(first.get(), next.getCompleted())
        // The next activity resumes before the first one stops: it stays the current one.
        val second = Robolectric.buildActivity(Activity::class.java)
        first.pause()
        second.create().start().resume()
        first.stop()
        assertSame(second.get(), CurrentActivityTracker.activity)
        second.pause()
        assertNull(CurrentActivityTracker.activity)
    }

    @Test
    fun appLifecycleStates() = runBlocking {
        PlaywireSDK.app = app
        val states = async { AppLifecycleMonitorImpl().state.take(3).toList() }
        repeat(5) { yield() }
        val first = Robolectric.buildActivity(Activity::class.java).create().start().resume()
        val second = Robolectric.buildActivity(Activity::class.java)
        first.pause()
        second.create().start().resume()
        first.stop()
        second.pause().stop()
        first.restart()
        assertEquals(
            listOf(AppLifecycleState.FOREGROUND, AppLifecycleState.BACKGROUND, AppLifecycleState.FOREGROUND),
            withTimeout(5000) { states.await() },
        )
    }

    @Test
    fun networkStatusUpdates() = runBlocking {
        PlaywireSDK.app = app
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
        val updates = async { NetworkMonitorImpl().statusUpdates.take(2).toList() }
        repeat(5) { yield() }
        val shadow = Shadows.shadowOf(connectivityManager)
        val network = connectivityManager.activeNetwork!!
        shadow.networkCallbacks.toList().forEach { it.onLost(network) }
        shadow.networkCallbacks.toList().forEach { it.onAvailable(network) }
        assertEquals(listOf(false, true), withTimeout(5000) { updates.await() })
        assertTrue(shadow.networkCallbacks.isEmpty())
        assertEquals(emptyList<Boolean>(), NetworkMonitorImpl(null).statusUpdates.toList())
    }

    @Test
    fun schedulerTimeAndDetector() = runBlocking {
        assertEquals(3, SchedulerImpl().schedule(10.milliseconds).take(3).toList().size)
        assertTrue(Math.abs(TimeProviderImpl().now() - System.currentTimeMillis()) < 1000)
        assertFalse(AdTrackingDetectorImpl().isTrackingEnabled())
        assertTrue(UUIDUtils.prefixed("app_user").matches(Regex("app_user_[0-9a-f-]{36}")))
    }
}
