package com.melrelix.playwiresdk

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.init.InitializationState
import com.melrelix.playwiresdk.init.PWInitError
import com.melrelix.playwiresdk.logger.LogLevel
import com.melrelix.playwiresdk.logger.LogWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkStartTest : SdkTestBase() {

    @Test
    fun startAgainstTheServedConfigSucceeds() {
        // `true to null` means success with no error.
        assertEquals(true to null, start())
        assertEquals(InitializationState.READY, PlaywireSDK.initializationState)
        assertTrue(PlaywireSDK.adUnitAt("banner") != null)
    }

    @Test
    fun startFailuresGiveTheirReasons() {
        // The served config for this app lacks settings.publisherId.
        val (parsed, parseError) = start(appId = "broken-app")
        assertEquals(false, parsed)
        assertTrue(parseError is PWInitError.ConfigParseFailed)

        // The server has no config for these ids (404).
        val (loaded, loadError) = start(appId = "unknown-app")
        assertEquals(false, loaded)
        assertTrue(loadError is PWInitError.ConfigLoadFailed)
        // A failed start leaves the state FAILED until the next start.
        assertEquals(InitializationState.FAILED, PlaywireSDK.initializationState)

        // After a failed start a new start can succeed, and a second one is refused.
        assertEquals(true to null, start())
        // This second start comes after a successful one, so it is refused with InitDone.
        val (again, doneError) = start()
        assertEquals(false, again)
        assertTrue(doneError is PWInitError.InitDone)
    }

    @Test
    fun cmpNoneMarksEveryRequestNonPersonalized() {
        // Set before start, so the configured requests carry the non-personalized flag.
        PlaywireSDK.cmp = PWCMPType.None
        assertEquals(true to null, start())
        val builder = AdManagerAdRequest.Builder()
        PlaywireSDK.asPWAdMediatorsProviderInterface.configureRequestBuilder(builder)
        // With None, the AdMob network extras carry "npa" set to "1".
        assertEquals("1", builder.build().getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa"))

        // Changing cmp after start still affects requests configured later: with GoogleUmp, no
        // AdMob extras bundle is added.
        PlaywireSDK.cmp = PWCMPType.GoogleUmp
        val personal = AdManagerAdRequest.Builder()
        PlaywireSDK.asPWAdMediatorsProviderInterface.configureRequestBuilder(personal)
        assertNull(personal.build().getNetworkExtrasBundle(AdMobAdapter::class.java))
    }

    @Test
    fun logWritersGetTheStartLinesAtInfoAndNoneAtNone() {
        val lines = mutableListOf<String>()
        PlaywireSDK.addLogWriter(object : LogWriter {
            override fun write(level: LogLevel, message: String) { lines += message }
        })
        PlaywireSDK.setLogLevel(LogLevel.NONE)
        start()
        // At NONE, the writer receives nothing, not even the start lines.
        assertEquals(emptyList<String>(), lines)

        // Reset lets the next start run instead of being refused; the writer is not added again,
        // so the checks below depend on it staying attached through reset.
        PlaywireSDK.reset()
        PlaywireSDK.setLogLevel(LogLevel.INFO)
        start()
        // `lines.toString()` serves as the failure message, so a failed check prints every line
        // that was received.
        assertTrue(lines.toString(), lines.any { it.startsWith("[configHttpSuccess]") })
        assertTrue(lines.toString(), lines.any { it.startsWith("[configParserSuccess]") })
    }
}
