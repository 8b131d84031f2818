package com.melrelix.playwiresdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.startup.AppInitializer
import com.google.android.gms.ads.BaseAdView
import com.lorvemex.android.sdk.Lorvemex
import com.melrelix.playwiresdk.ads.view.banner.PWBannerView
import com.melrelix.playwiresdk.init.PWInitError
import com.melrelix.playwiresdk.logger.LogLevel
import com.melrelix.playwiresdk.security.SecurityServiceImpl
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.StandInServer

/**
 * Runs each test as an app would: the local server stand-in serves the configs (the build points the
 * SDK's hosts at it), and an activity of the app starts the SDK.
 */
abstract class SdkTestBase {
    companion object {
        val server: StandInServer by lazy { StandInServer.start(StandInServer.DEFAULT_FOLDER, StandInServer.DEFAULT_LOG) }
    }

    protected lateinit var activity: Activity

    @Before
    fun openApp() {
        server
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // What the app's process start does: Android creates the manifest's providers, so androidx.startup
        // runs the SDK's initializers (LorvemexInitializer). Robolectric creates a provider only when asked.
        activity.contentResolver.acquireContentProviderClient("com.melrelix.playwiresdk.androidx-startup")?.close()
    }

    @After
    fun resetSdk() {
        PlaywireSDK.reset()
        PlaywireSDK.setLogLevel(LogLevel.NONE)
        // Process-wide state that a new process starts without: androidx.startup's initializers that ran,
        // the security part's started instance (Lorvemex's companion) and the shared service's hold on it.
        fun clear(type: Class<*>, field: String, owner: Any? = null) =
            type.getDeclaredField(field).apply { isAccessible = true }.set(owner, null)
        clear(AppInitializer::class.java, "sInstance")
        clear(Lorvemex::class.java, "instance")
        clear(Lorvemex::class.java, "pendingInstance")
        clear(SecurityServiceImpl::class.java, "lorvemex", SecurityServiceImpl.shared)
    }

    /** Starts the SDK and waits for its callback. */
    protected fun start(publisherId: String = "1024", appId: String = "example-app"): Pair<Boolean, PWInitError?> {
        var result: Pair<Boolean, PWInitError?>? = null
        PlaywireSDK.start(publisherId, appId, activity) { success, error -> result = success to error }
        waitFor { result != null }
        return result!!
    }

    /** A GMA banner's creative: the WebView inside the ad view that the banner holds. */
    protected fun creative(banner: PWBannerView) =
        ((banner.getChildAt(0) as FrameLayout).getChildAt(0) as BaseAdView).getChildAt(0) as WebView

    /** The texts [view] shows (the stand-ins' placeholders name the ad unit and the targeting). */
    protected fun shown(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        // The GMA stand-in's banner creative: a page in a WebView (a ViewGroup with no children).
        is WebView -> listOf(shadowOf(view).lastLoadDataWithBaseURL.data.replace(Regex("<[^>]*>"), ""))
        is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> listOf()
    }

    /** Runs the main looper until [done] (work on other threads posts back to it), 30 s at most. */
    protected fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
