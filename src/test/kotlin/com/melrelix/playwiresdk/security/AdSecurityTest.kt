package com.melrelix.playwiresdk.security

import android.os.Looper
import android.webkit.WebView
import com.lorvemex.android.sdk.ConfigHolder
import com.lorvemex.android.sdk.Error
import com.lorvemex.android.sdk.JsonValue
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Parser
import com.lorvemex.android.sdk.Result
import com.lorvemex.android.sdk.WebView_Interface
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.SdkTestBase
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.ads.view.banner.PWBannerView
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeView
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewFactory
import com.melrelix.playwiresdk.logger.LogLevel
import com.melrelix.playwiresdk.logger.LogWriter
import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.nativead.AppContentView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The security part as the app meets it: its scan decides whether a native ad renders, the app's
 * reports go through it, and the detections its script posts from an ad's WebView reach the ad.
 * Robolectric's WebView runs no JavaScript, so each test posts the scanning script's message or answers
 * the report script itself.
 */
@RunWith(RobolectricTestRunner::class)
class AdSecurityTest : SdkTestBase() {
    private val events = mutableListOf<String>()
    private val blocked = mutableListOf<String?>()
    private val logs = mutableListOf<String>()
    private var contentView: AppContentView? = null
    // Held here: the service keeps its delegates weakly.
    private val delegate = object : SecurityServiceDelegate {
        override fun didBlockAd(placementId: String?) { blocked += placementId }
    }
    private val listener = object : PWViewAd.Listener {
        override fun onViewAdLoaded(ad: PWViewAd) { events += "loaded" }
        override fun onViewAdFailedToLoad(ad: PWViewAd, error: PWAdError) { events += "failed" }
    }

    private val writer = object : LogWriter {
        override fun write(level: LogLevel, message: String) { logs += message }
    }

    @After
    fun stopListening() {
        (LoggerImpl.shared as LoggerImpl).logWriters.remove(writer)
        // The shared service outlives the test's ads: their ad blockers would hear the next test's blocks.
        (SecurityServiceImpl::class.java.getDeclaredField("delegates").apply { isAccessible = true }
            .get(SecurityServiceImpl.shared) as MutableList<*>).clear()
    }

    private fun startSecure() {
        PlaywireSDK.setLogLevel(LogLevel.INFO)
        PlaywireSDK.addLogWriter(writer)
        start(appId = "secure-ads-app")
        SecurityServiceImpl.shared.registerDelegate(delegate)
    }

    /** The started security part, as the SDK's service holds it. */
    private val lorvemex: Lorvemex
        get() = SecurityServiceImpl::class.java.getDeclaredField("lorvemex").apply { isAccessible = true }
            .get(SecurityServiceImpl.shared) as Lorvemex

    /** The hidden WebViews of the native ad scans that wait for the script's answer. */
    @Suppress("UNCHECKED_CAST")
    private fun pendingScans(): Set<WebView> =
        (Lorvemex::class.java.getDeclaredField("pendingCallbacks").apply { isAccessible = true }
            .get(lorvemex) as Map<WebView, *>).keys.toSet()

    /** What the scanning script does in [webView]: post its message through the SDK's JavaScript interface. */
    private fun post(webView: WebView, prefix: String, fields: Map<String, JsonValue>) {
        val json = (Parser.encode(fields) { JsonValue.Record(it) } as Result.Success).value
        val message = prefix + String((Parser.encodeBase64(json) as Result.Success).value)
        (shadowOf(webView).getJavascriptInterface(ConfigHolder.Seed.MessageKeys.randomKey) as WebView_Interface)
            .postMessage(message)
    }

    private fun id(value: UInt) = JsonValue.Number(value.toDouble())

    /** Loads a native ad and answers its scan as the script would. */
    private fun loadNative(passed: Boolean): PWNativeView {
        val view = PWNativeView(activity, "native", object : PWNativeViewFactory {
            override fun createAdContentView() = AppContentView(activity).also { contentView = it }
        }, listener)
        activity.setContentView(view)
        view.load()
        waitFor { pendingScans().isNotEmpty() }
        val scan = pendingScans().single()
        post(scan, ConfigHolder.Seed.MessageKeys.oneOffPrefix,
            mapOf("isPassed" to JsonValue.Boolean(passed), "debug_id_inapp" to id(Lorvemex.instanceId),
                "debug_id_inwebview" to id(1u)))
        waitFor { events.isNotEmpty() || blocked.isNotEmpty() }
        return view
    }

    @Test
    fun aNativeAdTheScanBlocksIsNotRenderedAndTheDelegatesHearIt() {
        startSecure()
        val view = loadNative(passed = false)

        assertEquals(listOf("native"), blocked)
        assertEquals(listOf<String>(), events)
        assertFalse(view.isLoaded)
        assertNull(contentView)
        // The native view's own ad blocker heard it too: it asks for another ad, which is scanned again.
        waitFor { pendingScans().isNotEmpty() }
        assertEquals(1, pendingScans().size)
    }

    @Test
    fun aNativeAdTheScanPassesIsRendered() {
        startSecure()
        val view = loadNative(passed = true)
        waitFor { contentView?.content != null }

        assertEquals(listOf("loaded"), events)
        assertTrue(view.isLoaded)
        assertEquals("Test native ad: /1024/secure-ads-app/native", contentView!!.headlineTextView.text.toString())
        assertEquals(listOf<String?>(), blocked)
    }

    @Test
    fun reportAdBeforeTheSecurityPartStartedGivesFalse() {
        start(appId = "banner-app")
        val banner = PWBannerView(activity, "banner", listener).also { activity.setContentView(it) }
        banner.load()
        waitFor { events.isNotEmpty() }
        var sent: Boolean? = null
        banner.reportAd(PWAdReport("app@example.com").flag(PWAdReportIssue.OTHER)) { sent = it }
        waitFor { sent != null }

        assertEquals(false, sent)
    }

    @Test
    fun aReportThatGetsNoAnswerTimesOut() {
        startSecure()
        val view = loadNative(passed = true)
        var sent: Boolean? = null
        val report = PWAdReport("app@example.com", submittedByWebsiteOwner = true)
            .flag(PWAdReportIssue.SCAM_OR_MISLEADING_CLAIM).withAdditionalDetails("fake prize")
        view.reportAd(report) { sent = it }
        // The report script runs in a WebView of its own, loaded with the native ad's page.
        waitFor { lorvemex.registeredSlots.isNotEmpty() }
        val reportView = shadowOf(lorvemex.registeredSlots.single())
        assertTrue(reportView.lastEvaluatedJavascript.isNotEmpty())
        // The script does not answer in time: 7 s later the report gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        waitFor { sent != null }
        // An answer that comes after that is not a second result.
        reportView.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(false, sent)
        assertTrue(logs.toString(), logs.any { it.contains("${Error.ReportAdTimedOut.message} ${Error.ReportAdTimedOut.code}") })
        assertFalse(logs.toString(), logs.any { it.contains("Successfully reported ad") })
    }

    @Test
    fun aBannerReportGivesTrueOnceTheReportScriptHasRunInTheBannersWebView() {
        startSecure()
        val banner = PWBannerView(activity, "banner", listener).also { activity.setContentView(it) }
        banner.load()
        waitFor { "loaded" in events }
        var sent: Boolean? = null
        banner.reportAd(PWAdReport("app@example.com").flag(PWAdReportIssue.OTHER)) { sent = it }
        val creative = shadowOf(creative(banner))
        waitFor { creative.lastEvaluatedJavascript != null }
        // The WebView calls back once the script has run.
        creative.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        waitFor { sent != null }

        assertEquals(true, sent)
    }

    @Test
    fun aDetectionInAMarkedBannerReachesDidBlockAdWithItsPlacement() {
        startSecure()
        val banner = PWBannerView(activity, "banner", listener).also { activity.setContentView(it) }
        banner.load()
        waitFor { "loaded" in events }
        // The security part's hook on the creative's loadDataWithBaseURL (native, not on the JVM)
        // hands its page to resolveContent.
        val creative = creative(banner)
        lorvemex.resolveContent(creative, shadowOf(creative).lastLoadDataWithBaseURL.data, null)

        post(creative, ConfigHolder.Seed.MessageKeys.detectionPrefix, mapOf(
            "blockingType" to JsonValue.Number(1.0), "blockingId" to JsonValue.String("rule-7"),
            "isBlocked" to JsonValue.Boolean(true),
            "impressionData" to JsonValue.Record(mapOf("provider" to JsonValue.String("gam"))),
            "debug_id_inapp" to id(Lorvemex.instanceId), "debug_id_inwebview" to id(1u)))
        waitFor { blocked.isNotEmpty() }

        assertEquals(listOf("banner"), blocked)
    }
}
