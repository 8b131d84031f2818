package com.melrelix.playwiresdk.security

import android.webkit.WebView
import com.lorvemex.android.sdk.Error
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result
import com.lorvemex.android.sdk.SlotMatching.SlotRegistry.ErrorTarget.PlacementWebViewTarget
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.SdkTestBase
import com.melrelix.playwiresdk.ads.PWAdRevenue
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.ads.view.banner.PWBannerView
import com.melrelix.playwiresdk.logger.LogLevel
import com.melrelix.playwiresdk.logger.LogWriter
import com.melrelix.playwiresdk.logger.LoggerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The security part as the SDK starts it: the served config's lorvemexConfig block names a propertyId,
 * whose appconfig.json and wrap.js the stand-in server serves (stubs/server/files/<propertyId>/sdk/38/).
 */
@RunWith(RobolectricTestRunner::class)
class SecurityServiceTest : SdkTestBase() {
    /** The SDK's log lines, "[event] | Msg: ...". */
    private val lines = mutableListOf<String>()
    private val writer = object : LogWriter {
        override fun write(level: LogLevel, message: String) { lines += message }
    }

    @Before
    fun listen() {
        PlaywireSDK.setLogLevel(LogLevel.INFO)
        PlaywireSDK.addLogWriter(writer)
    }

    @After
    fun stopListening() {
        (LoggerImpl.shared as LoggerImpl).logWriters.remove(writer)
    }

    /** The security part the SDK's security service holds once it started (null when none). */
    private fun started(): Lorvemex? = SecurityServiceImpl::class.java.getDeclaredField("lorvemex")
        .apply { isAccessible = true }.get(SecurityServiceImpl.shared) as Lorvemex?

    @Test
    fun startWithAnEnabledLorvemexBlockStartsTheSecurityPart() {
        assertEquals(true to null, start(appId = "secure-app"))
        assertSame(SecurityServiceImpl.shared, PlaywireSDK.securityService)
        assertNotNull(started())
        assertTrue(lines.toString(), lines.any { it.startsWith("[lorvemexInitSuccess]") })
    }

    @Test
    fun aSecurityPartThatCannotStartLeavesTheSdkStarted() {
        // secure-badid-app's propertyId is not of the form ^[0-9a-zA-Z-_]{27}$: Settings.with refuses it.
        assertEquals(true to null, start(appId = "secure-badid-app"))
        assertNull(started())
        assertTrue(lines.toString(), lines.any { it.startsWith("[lorvemexSettingsError]") })

        // The server has no appconfig.json for secure-unserved-app's propertyId (404): initialize fails.
        PlaywireSDK.reset()
        assertEquals(true to null, start(appId = "secure-unserved-app"))
        assertNull(started())
        assertTrue(lines.toString(), lines.any {
            it.startsWith("[lorvemexInitError]") && "unserved-app-property-id-01/sdk/38/appconfig.json" in it
        })
    }

    @Test
    fun aConfigPartFilteredToAnotherDeviceMakerIsNotApplied() {
        // filter-app-property-id-0001's appconfig.json has a part, for devices whose "android" manufacturer
        // is another one, that moves the scanning script to a folder the server does not serve.
        assertEquals(true to null, start(appId = "secure-filter-app"))
        assertTrue(lines.toString(), lines.any { it.startsWith("[lorvemexInitSuccess]") })
        assertNotNull(started())
    }

    @Test
    fun aBannerMarksItsViewSoTheWebViewUnderItIsFoundByItsPlacement() {
        start(appId = "secure-app")
        val lorvemex = started()!!
        var paid = false
        val banner = PWBannerView(activity, "banner", object : PWViewAd.Listener {}).also {
            it.revenueListener = object : PWViewAd.RevenueListener {
                override fun onViewAdRevenuePaid(ad: PWViewAd, revenue: PWAdRevenue) { paid = true }
            }
            activity.setContentView(it)
        }
        banner.load()
        waitFor { paid }
        val webView = creative(banner)

        var found: Result<WebView?, Error>? = null
        lorvemex.resolveTarget(PlacementWebViewTarget("banner")) { found = it }
        waitFor { found != null }
        assertSame(webView, (found as? Result.Success)?.value)

        // No slot is marked with another placement.
        lorvemex.resolveTarget(PlacementWebViewTarget("other")) { found = it }
        assertTrue((found as Result.Failure).error is Error.SlotNotMatchesGivenPlacementId)
    }
}
