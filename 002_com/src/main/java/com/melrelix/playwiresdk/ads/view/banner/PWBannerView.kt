/*
 * Provides a public banner view whose inner view comes from one of two paths. Native-capable GAM
 * units of a matching size load through a combined native banner loader. That path swaps in the
 * returned view, resizes to the returned ad size and keeps the native ad, so the next load or
 * teardown can destroy it. All other units go through the view-ad loader. Its ad views are stacked
 * in one frame layout.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.ads.nativead.NativeAd
import com.melrelix.playwiresdk.PWAdMode
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.setSize
import com.melrelix.playwiresdk.ads.AdLoadStatus
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidator
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorImpl
import com.melrelix.playwiresdk.ads.preconditions.AdUnitSizePrecondition
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.headerbidding.PWAdBid
import com.melrelix.playwiresdk.loader.PWViewAdLoader

class PWBannerView : PWViewAd
    {

    // Wraps each loader ad-view entry as a PWAd with a null third argument. A missing loader
    // yields an empty list.
    override val adContents: List<PWAd>
        get() = viewAdLoader?.adViews?.map { PWAd(it.key, it.value, null) } ?: emptyList()

    // PWViewAd's constructors configure the unit before these constructors run, so the size check
    // is given through this override as well.
    override fun createConfigurePreconditionValidator(): AdPreconditionValidator =
        AdPreconditionValidatorImpl(
            AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.conditions
                    + listOf(AdUnitSizePrecondition()),
            AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.event)

    internal var combinedNativeBannerLoader: PWCombinedNativeBannerLoaderInterface = PWCombinedNativeBannerLoader()

    constructor(context: Context) : super(context) {
        configurePreconditionValidator =
            AdPreconditionValidatorImpl(
                AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.conditions
                        + listOf(AdUnitSizePrecondition()),
                AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.event)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        configurePreconditionValidator =
            AdPreconditionValidatorImpl(
                AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.conditions
                        + listOf(AdUnitSizePrecondition()),
                AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.event)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
        : super(context, attrs, defStyleAttr)
    {
        configurePreconditionValidator =
            AdPreconditionValidatorImpl(
                AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.conditions
                        + listOf(AdUnitSizePrecondition()),
                AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.event)
    }

    constructor(
        context: Context?,
        adUnitName: String,
        listener: Listener? = null)
            : super(context, adUnitName, listener)
    {
        configurePreconditionValidator =
            AdPreconditionValidatorImpl(
                AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.conditions
                        + listOf(AdUnitSizePrecondition()),
                AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.event)
    }

    override fun adMode(): PWAdMode
    {
        return PWAdMode.Banner
    }

    override fun createInnerAdView(context: Context): ViewGroup?
    {
        // Without a loader the load is marked failed and no view is returned. Otherwise every
        // created ad view is added to a single container.
        viewAdLoader?.also {

            val container = FrameLayout(context,)
            for (adView in it.createAdViews(context).values) {
                container.addView(adView)
            }

            return container

        } ?: run {
            loadStatus = AdLoadStatus.Failed
            return null
        }
    }

    override fun destroyInnerAdView() {
        // Tears down both sources an inner view can come from: the native ad kept by the native
        // path and the loader's ad views.
        nativeAd?.destroy()
        nativeAd = null

        viewAdLoader?.destroyAdViews()
    }

    // Holds the native ad from the latest native-path response. A new response or a non-native
    // load destroys the previous one first.
    private var nativeAd: NativeAd? = null

    // The native path needs three things: native enabled on the unit, GAM as the loader's only
    // network type, and a native banner mode for the first GAD size. For example, a loader with
    // GAM plus one more network makes singleOrNull return null, so the regular path is taken.
    override fun loadInnerAdView(adUnit: PWAdUnit, adBid: PWAdBid?) {
        // We will use the new nativeBanner loader if building for a "NativeBanner" request
        if (adUnit.includeNative
            && viewAdLoader?.adNetworkTypes?.singleOrNull() == PWAdNetworkType.GAM
            && PWNativeBannerMode.forAdSize(adUnit.gadSizes?.firstOrNull()) != null) {

            // Prefers the internal context over the view's own. The non-null assertion throws if
            // both are null.
            val viewContext = internalContext ?: context
            combinedNativeBannerLoader.load(
                viewContext!!,
                adUnit,
                createAdNetworkListener(),
                createGAMRequestBuilder(adBid).build(),
                { handleAdPaid(it) }
            ) { response ->
                nativeAd?.destroy()
                nativeAd = response.nativeAd
                replaceInnerAdView(response.adView)
                // Resizes only when the response carries an ad size.
                response.adSize?.let { setSize(it.width, it.height) }
                logLoadSuccess()
            }
            // Returns early so the loader path below does not also run.
            return
        }

        // Clears any native ad left from an earlier native-path load.
        nativeAd?.destroy()
        nativeAd = null

        val adLoader: PWViewAdLoader = viewAdLoader ?: run {
            loadStatus = AdLoadStatus.Failed
            return
        }

        val extraData: MutableMap<String, Any> = mutableMapOf()

        // The GAM request builder is passed under the GAMAdRequestBuilder key only when GAM is
        // among the loader's networks.
        if (adLoader.adNetworkTypes.contains(PWAdNetworkType.GAM)) {
            val requestBuilder = createGAMRequestBuilder(adBid)
            extraData["GAMAdRequestBuilder"] = requestBuilder
        }

        adLoader.loadAd((internalContext ?: context)!!, extraData)
    }

    // The current inner view is removed first. A null replacement leaves innerAdView null and adds
    // nothing.
    private fun replaceInnerAdView(adView: ViewGroup?) {
        removeInnerAdView()
        innerAdView = adView
        addInnerView(adView ?: return)
    }

}
