package com.melrelix.example

import android.os.Looper
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.logger.LogLevel
import com.melrelix.playwiresdk.logger.LogWriter
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer

/**
 * The example run, under Robolectric: starts the local server stand-in, opens the app's activity,
 * starts the SDK with the ids from the command line, then loads and shows each ad it names as
 * kind:adUnitName, printing every callback.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    lateinit var activity: ExampleActivity
        private set

    /** The kinds of ad the example knows, each in its own file. */
    private val kinds: Map<String, ExampleRun.(String) -> Unit> = mapOf(
        "banner" to { banner(it) },
        "native" to { native(it) },
        "interstitial" to { interstitial(it) },
        "rewarded" to { rewarded(it) },
        "rewardedinterstitial" to { rewardedInterstitial(it) },
        "appopen" to { appOpen(it) },
        "report" to { report(it) },
        "presenter" to { presenter(it) },
        "pminterstitial" to { pminterstitial(it) },
    )

    @Test
    fun run() {
        val (publisherId, appId) = ExampleMain.args
        StandInServer.start(StandInServer.DEFAULT_FOLDER, StandInServer.DEFAULT_LOG).use { server ->
            val logged = if (Files.exists(server.log)) Files.readAllLines(server.log).size else 0
            val app = Robolectric.buildActivity(ExampleActivity::class.java).setup()
            activity = app.get()
            // The app's process start: Android creates the manifest's providers (androidx.startup's runs the
            // SDK's initializers); Robolectric creates one only when asked.
            activity.contentResolver.acquireContentProviderClient("com.melrelix.playwiresdk.androidx-startup")?.close()
            PlaywireSDK.setLogLevel(LogLevel.INFO)
            PlaywireSDK.addLogWriter(object : LogWriter {
                override fun write(level: LogLevel, message: String) = say("sdk $level $message")
            })

            var started: Boolean? = null
            PlaywireSDK.start(publisherId, appId, activity) { success, error ->
                say("start: success=$success error=${error?.let { "${it::class.simpleName}: ${it.message}" }}")
                started = success
            }
            waitFor { started != null }

            if (started == true) {
                for (arg in ExampleMain.args.drop(2)) {
                    val (kind, name) = arg.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    val show = kinds[kind] ?: error("unknown kind '$kind' (known: ${kinds.keys.joinToString()})")
                    say("== $kind $name")
                    show(name)
                }
            }
            // The app goes to the background: the SDK flushes its analytics queue to the config's url.
            app.pause().stop()
            waitFor(2) { false }
            if (Files.exists(server.log)) Files.readAllLines(server.log).drop(logged).forEach { line ->
                // An analytics POST is a JSON array of events: each is shown by its name or type.
                val (path, body) = line.removePrefix("POST ").split(" ", limit = 2)
                val events = runCatching { Json.parseToJsonElement(body).jsonArray.map { it.jsonObject } }.getOrNull()
                say("server got POST $path " + (events?.joinToString { (it["name"] ?: it["event_name"] ?: it["event_type"])!!.jsonPrimitive.content } ?: body))
            }
            say("server log: ${server.log}")
        }
    }

    fun say(line: String) = println(line)

    /** Runs the main looper until [done] or [seconds] pass (the SDK's downloads run on other threads). */
    fun waitFor(seconds: Int = 60, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
