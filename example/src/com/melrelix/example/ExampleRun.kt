package com.melrelix.example

import android.os.Looper
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.logger.LogLevel
import com.melrelix.playwiresdk.logger.LogWriter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer

/**
 * The example run, under Robolectric: starts the local server stand-in, opens the app's activity,
 * starts the SDK with the ids from the command line, then loads and shows each ad it names.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val (publisherId, appId) = ExampleMain.args
        StandInServer.start(StandInServer.DEFAULT_FOLDER, StandInServer.DEFAULT_LOG).use { server ->
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            PlaywireSDK.setLogLevel(LogLevel.INFO)
            PlaywireSDK.addLogWriter(object : LogWriter {
                override fun write(level: LogLevel, message: String) = println("sdk $level $message")
            })

            var started: Boolean? = null
            PlaywireSDK.start(publisherId, appId, activity) { success, error ->
                println("start: success=$success error=${error?.let { "${it::class.simpleName}: ${it.message}" }}")
                started = success
            }
            waitFor { started != null }
            println("server log: ${server.log}")
        }
    }

    /** Runs the main looper until [done] or 60 seconds pass (the SDK's downloads run on other threads). */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
