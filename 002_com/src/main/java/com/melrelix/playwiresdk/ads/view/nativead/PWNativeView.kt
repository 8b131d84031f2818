/*
 * Loads one native ad into this view and renders it. loadInnerAdView tears down the previous
 * loader and renderer, then lets the single configured ad network install unit-id, request and
 * listener providers through configureNativeLoad, and passes their results to adLoader. The
 * loader's callback sends the ad through a security scan in mainScope and stores it for reportAd.
 * Rendering is then posted to the main thread, where success reports loaded and a thrown error
 * fails the load. Impression and click events from both the loader hooks and the network listener
 * reach the same base-class handlers.
 */
package com.melrelix.playwiresdk.ads.view.nativead

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdView
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.AdLoadStatus
import com.melrelix.playwiresdk.ads.PWAdError
import com.melrelix.playwiresdk.ads.PWAdErrorCode
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.headerbidding.PWAdBid
import com.melrelix.playwiresdk.networks.gam.toPWAdError
import com.melrelix.playwiresdk.security.PWAdReport
import com.melrelix.playwiresdk.security.PWAdReportTarget
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

class PWNativeView : PWViewAd {

    /**
     * Set only by the four-argument constructor. The renderer receives it, so a view built with
     * the other constructors needs it assigned before any render runs.
     */
    internal lateinit var factory: PWNativeViewFactory

    internal var adLoader: PWNativeViewLoaderInterface = PWNativeViewLoader()
    internal var renderer: NativeRenderer = GoogleNativeRenderer()

    /**
     * Cleared on each load and on destroy; nothing in this class assigns a non-null value.
     */
    internal var googleNativeAdView: NativeAdView? = null 
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Callbacks supplied by the ad network: map the unit to an id (a null or empty id fails the
     * load), build a request from the optional bid, and create a listener.
     */
    data class NativeLoadConfig(
        val adUnitIdProvider: (PWAdUnit) -> String?,
        val requestProvider: (PWAdBid?) -> Any?,
        val listenerProvider: () -> Any?
    )

    private var nativeLoadConfig: NativeLoadConfig? = null
    /**
     * Holds the last ad that passed the security scan, for reportAd to target. Reloading and
     * destroying do not clear it.
     */
    private var lastLoadedNativeAd: Any? = null

    internal fun configureNativeLoad(
        adUnitIdProvider: (PWAdUnit) -> String?,
        requestProvider: (PWAdBid?) -> Any?,
        listenerProvider: () -> Any?
    ) {
        nativeLoadConfig = NativeLoadConfig(adUnitIdProvider, requestProvider, listenerProvider)
    }

    /**
     * Both helpers return Any so they match the provider signatures in NativeLoadConfig. The
     * listener is a new object on each call.
     */
    internal fun buildGAMRequest(adBid: PWAdBid?): Any {
        val builder = createGAMRequestBuilder(adBid)
        return builder.build()
    }

    internal fun buildGAMListener(): Any {
        return createGAMAdListener()
    }

    constructor(context: Context) : super(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context?,
        adUnitName: String,
        factory: PWNativeViewFactory,
        listener: PWViewAd.Listener? = null
    ) : super(context, adUnitName, listener) {
        this.factory = factory
    }

    override fun adMode(): PWAdMode {
        return PWAdMode.Native
    }

    override fun createInnerAdView(context: Context): ViewGroup {
        return FrameLayout(context)
    }

    /**
     * The current loader and renderer are destroyed before being replaced, so the old ones stop
     * working.
     */
    internal fun configureNativeImplementation(loader: PWNativeViewLoaderInterface, renderer: NativeRenderer) {
        adLoader.destroy()
        this.renderer.destroy()
        adLoader = loader
        this.renderer = renderer
    }

    override fun loadInnerAdView(adUnit: PWAdUnit, adBid: PWAdBid?) {
        adLoader.destroy()
        renderer.destroy()
        googleNativeAdView = null

        // Exactly one network type is required. singleOrNull yields null for none or for several,
        // and both cases fail the load.
        val adNetworkType = viewAdLoader?.adNetworkTypes?.singleOrNull()
        if (adNetworkType == null) {
            loadStatus = AdLoadStatus.Failed
            return
        }

        // Let the network configure this native view before loading
        adNetworkProvider.getAdNetworkForType(adNetworkType)?.configureNativeView(this, adUnit)

        // Read after configureNativeView because that call is where the providers are expected to
        // be installed.
        val config = nativeLoadConfig
        if (config == null) {
            loadStatus = AdLoadStatus.Failed
            return
        }

        val adUnitId = config.adUnitIdProvider(adUnit)
        if (adUnitId.isNullOrEmpty()) {
            loadStatus = AdLoadStatus.Failed
            return
        }

        // The hooks are rebound on every load, because the loader may have been swapped by
        // configureNativeImplementation.
        adLoader.onImpression = {
            handleAdImpression()
        }
        adLoader.onClick = {
            handleAdClicked()
        }

        // Prefers internalContext and falls back to the view's own context.
        val loadContext = internalContext ?: context
        adLoader.load(
            context = loadContext,
            adUnitId = adUnitId,
            request = config.requestProvider(adBid),
            listener = config.listenerProvider(),
            onPaid = { revenue ->
                handleAdPaid(revenue)
            },
            onFailed = { message ->
                handleAdLoadFailed(PWAdError(PWAdErrorCode.UNKNOWN, mapOf("error" to message)))
            },
            loadCallback = { ad, source ->
                evaluateAndRender(ad, source)
            }
        )
    }


    private fun evaluateAndRender(ad: Any, source: String?) {
        mainScope.launch {

            // With a null adUnitName the ad is dropped without changing loadStatus.
            val placementId =  adUnitName ?: return@launch

            val ok = securityService.scan(ad, placementId)
            // A failed scan also returns silently, with no failure callback and no render.
            if (!ok) {
                return@launch
            }


            lastLoadedNativeAd = ad
            // Content is rendered directly by the renderer in renderAndAttach, which reports loaded
            renderAndAttach(ad, source)
        }
    }

    private fun renderAndAttach(ad: Any, source: String?) {
        // Posted to the main thread; innerAdView must exist when it runs. Loaded is reported only
        // after the render succeeds, and any render failure fails the load instead of propagating.
        mainHandler.post {
            try {
                renderer.render(innerAdView!!, ad, factory, this)
            } catch (t: Throwable) {
                // The status is set to failed before handleAdLoadFailed runs, so the handler sees
                // the failed state.
                loadStatus = AdLoadStatus.Failed
                handleAdLoadFailed(PWAdError(PWAdErrorCode.DISPLAY_ERROR, mapOf("error" to (t.message ?: ""))))
                return@post
            }
            handleAdLoaded(source)
        }
    }

    override fun destroyInnerAdView() {
        adLoader.destroy()
        renderer.destroy()
        googleNativeAdView = null
        adLoader.onImpression = null
    }

    private fun createGAMAdListener() = object : AdListener() {
        // The weak reference lets the network hold this listener without keeping the view alive.
        // Callbacks that arrive after the view is collected do nothing.
        private val weakThis = WeakReference(this@PWNativeView)
        // Left empty because loaded is reported only after renderAndAttach succeeds.
        override fun onAdLoaded() {}
        override fun onAdFailedToLoad(error: LoadAdError) {
            weakThis.get()?.handleAdLoadFailed(error.toPWAdError())
        }

        override fun onAdOpened() {
            weakThis.get()?.let { it.listener?.onViewAdOpened(it) }
        }

        override fun onAdClosed() {
            weakThis.get()?.let { it.listener?.onViewAdClosed(it) }
        }
        override fun onAdImpression() {
            weakThis.get()?.handleAdImpression()
        }
        override fun onAdClicked() {
            weakThis.get()?.handleAdClicked()
        }
    }

    override fun reportAd(report: PWAdReport, completion: (Boolean) -> Unit) {
        val nativeAd = lastLoadedNativeAd
        // With no scanned native ad stored, the report goes through the base-class path.
        if (nativeAd == null) {
            super.reportAd(report, completion)
            return
        }

        mainScope.launch {
            val success = securityService.reportAd(report, PWAdReportTarget.NativeAdTarget(nativeAd))
            // completion runs inside mainScope after the security service answers.
            completion(success)
        }
    }
}
