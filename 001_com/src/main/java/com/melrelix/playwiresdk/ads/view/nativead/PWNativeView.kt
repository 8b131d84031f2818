/*
 * PWNativeView loads a native ad through a replaceable loader and draws it with a replaceable
 * renderer into a plain FrameLayout. Each load first destroys the previous loader and renderer
 * state. It then needs exactly one network type, a config set by configureNativeLoad and a
 * non-empty ad unit id; if any is missing, the load is marked Failed. Loader callbacks feed
 * impressions, clicks, paid revenue and failures back to the base class. A loaded ad is rendered
 * on the main thread, and it is reported as loaded only after that render succeeds.
 */
package com.melrelix.playwiresdk.ads.view.nativead

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAdView
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.AdLoadStatus
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.headerbidding.PWAdBid

/**
 * Native View Ad
 *
 * Default implementation consists of
 *  - loader: [PWNativeViewLoader]
 *  - ad renderer: [GoogleNativeRenderer]
 */
class PWNativeView : PWViewAd {
    /**
     * Only the four-argument constructor sets this. If a view made by the other constructors
     * reaches render, reading it throws, and renderAndAttach catches that and marks the load
     * Failed.
     */
    internal lateinit var factory: PWNativeViewFactory

    internal var adLoader: PWNativeViewLoaderInterface = PWNativeViewLoader()

    var renderer: NativeRenderer = GoogleNativeRenderer()

    internal var googleNativeAdView: NativeAdView? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    private var nativeLoadConfig: NativeLoadConfig? = null

    /**
     * Each load calls all three providers once: the ad unit id comes from the unit, the request
     * from the bid (which may be null), and the listener is built with no input.
     */
    data class NativeLoadConfig(
        val adUnitIdProvider: (PWAdUnit) -> String?,
        val requestProvider: (PWAdBid?) -> Any,
        val listenerProvider: () -> Any
    )

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    constructor(context: Context) : super(context, null, 0)

    constructor(
        context: Context?, adUnitName: String, factory: PWNativeViewFactory,
        listener: PWViewAd.Listener? = null
    ) : super(context, adUnitName, listener) {
        this.factory = factory
    }

    fun configureNativeLoad(
        adUnitIdProvider: (PWAdUnit) -> String?,
        requestProvider: (PWAdBid?) -> Any,
        listenerProvider: () -> Any
    ) {
        nativeLoadConfig = NativeLoadConfig(adUnitIdProvider, requestProvider, listenerProvider)
    }

    internal fun buildGAMRequest(adBid: PWAdBid?): Any = createGAMRequestBuilder(adBid).build()
    internal fun buildGAMListener(): Any = createGAMAdListener()

    override fun adMode() = PWAdMode.Native

    override fun createInnerAdView(context: Context): ViewGroup {
        return FrameLayout(context)
    }

    /**
     * The current loader and renderer are destroyed before the swap. This does not start a new
     * load.
     */
    fun configureNativeImplementation(loader: PWNativeViewLoaderInterface, renderer: NativeRenderer) {
        adLoader.destroy()
        this.renderer.destroy()
        this.adLoader = loader
        this.renderer = renderer
    }

    override fun loadInnerAdView(adUnit: PWAdUnit, adBid: PWAdBid?) {
        adLoader.destroy()
        renderer.destroy()
        googleNativeAdView = null

        // singleOrNull returns null for zero types or for two or more types. For example, the
        // types [A, B] give null and the load fails.
        val adNetworkType = viewAdLoader?.adNetworkTypes?.singleOrNull()
        if (adNetworkType == null) {
            loadStatus = AdLoadStatus.Failed
            return
        }
        val adNetwork = adNetworkProvider.getAdNetworkForType(adNetworkType)
        // A null network skips this step silently, and loading still goes on if a config exists.
        adNetwork?.configureNativeView(this, adUnit)

        val config = nativeLoadConfig ?: run {
            loadStatus = AdLoadStatus.Failed
            return
        }

        val adUnitId = config.adUnitIdProvider(adUnit)
        // Both a null id and "" fail the load before any request is built.
        if (adUnitId.isNullOrEmpty()) {
            loadStatus = AdLoadStatus.Failed
            return
        }

        // These are registered before load, so callbacks fired during loading are already routed.
        adLoader.setOnImpression { handleAdImpression() }
        adLoader.setOnClick { listener?.onViewAdClicked(this) }

        adLoader.load(
            context = context,
            adUnitId = adUnitId,
            request = config.requestProvider(adBid),
            listener = config.listenerProvider(),
            onPaidEvent = { revenue -> handleAdPaid(revenue) },
            onFailed = { _ -> loadStatus = AdLoadStatus.Failed },
            onLoaded = { loadedAd ->
                renderAndAttach(loadedAd)
            }
        )
    }

    private fun renderAndAttach(loadedAd: Any) {
        // Rendering touches views, so it is posted to the main thread whatever thread the loader
        // calls back on. Loaded is reported only after the render succeeds.
        mainHandler.post {
            try {
                renderer.render(innerAdView!!, loadedAd, factory, this)
            } catch (t: Throwable) {
                loadStatus = AdLoadStatus.Failed
                return@post
            }
            handleAdLoaded()
        }
    }

    /**
     * This is the same teardown as the start of a load, and it also drops the impression callback.
     */
    override fun destroyInnerAdView() {
        adLoader.destroy()
        renderer.destroy()
        googleNativeAdView = null
        adLoader.setOnImpression(null)
    }
}
