/*
 * Banner ad view built on PWViewAd that can load in one of two ways. When the ad unit includes
 * native, its loader's only network is GAM and the unit's first size maps to a native banner mode,
 * the combined native-banner loader runs. On completion it swaps in the returned view, stores the
 * native ad, resizes the view and logs success. Otherwise any held native ad is released and
 * viewAdLoader loads the ad itself. A missing viewAdLoader marks the load as Failed.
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
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorFactory
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionValidatorImpl
import com.melrelix.playwiresdk.ads.preconditions.AdUnitSizePrecondition
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.headerbidding.PWAdBid
import com.melrelix.playwiresdk.loader.PWViewAdLoader

/**
 * A view for displaying a banner ad.
 */
class PWBannerView : PWViewAd {
    /**
     * Every constructor does the same setup: the standard configure conditions plus a size check
     * under the same configure event, and a fresh combined loader.
     */
    constructor(context: Context) : super(context) {
        this.configurePreconditionValidator = AdPreconditionValidatorImpl(
            AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.conditions + listOf(AdUnitSizePrecondition()),
            AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.event
        )
        this.combinedNativeBannerLoader = PWCombinedNativeBannerLoader()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.configurePreconditionValidator = AdPreconditionValidatorImpl(
            AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.conditions + listOf(AdUnitSizePrecondition()),
            AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.event
        )
        this.combinedNativeBannerLoader = PWCombinedNativeBannerLoader()
    }
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        this.configurePreconditionValidator = AdPreconditionValidatorImpl(
            AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.conditions + listOf(AdUnitSizePrecondition()),
            AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.event
        )
        this.combinedNativeBannerLoader = PWCombinedNativeBannerLoader()
    }

    constructor(
        context: Context?,
        adUnitName: String,
        listener: Listener? = null
    ): super(context, adUnitName, listener) {
        this.configurePreconditionValidator = AdPreconditionValidatorImpl(
            AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.conditions + listOf(AdUnitSizePrecondition()),
            AdPreconditionValidatorFactory.ValidationType.AD_VIEW_CONFIGURE.event
        )
        this.combinedNativeBannerLoader = PWCombinedNativeBannerLoader()
    }

    override fun adMode(): PWAdMode = PWAdMode.Banner

    /**
     * Each loader ad view becomes a PWAd with no third value; a null loader or map gives an empty
     * list.
     */
    override fun getAdContents(): List<PWAd> = viewAdLoader?.adViews?.map { PWAd(it.key, it.value, null) }.orEmpty()

    override fun createInnerAdView(context: Context): ViewGroup? {
        (viewAdLoader)?.let {
            val adViewsContainer = FrameLayout(context)
            // All ad views from the loader are stacked in one FrameLayout, so several networks can
            // share the slot.
            it.createAdViews(context).values.forEach {
                    adView -> adViewsContainer.addView(adView)
            }
            return adViewsContainer
        } ?: run {
            loadStatus = AdLoadStatus.Failed
        }
        return null
    }

    override fun destroyInnerAdView() {
        // Destroying and then nulling means a later load path calling nativeAd?.destroy() won't
        // destroy the same object twice.
        nativeAd?.destroy()
        nativeAd = null
        viewAdLoader?.destroyAdViews()
    }

    override fun loadInnerAdView(
        adUnit: PWAdUnit,
        adBid: PWAdBid?
    ) {
        // singleOrNull is null unless there is exactly one network type, so a loader with GAM plus
        // another network takes the standard path; null gadSizes also gives null and falls
        // through.
        if (
            adUnit.includeNative &&
            viewAdLoader?.adNetworkTypes?.singleOrNull() == PWAdNetworkType.GAM &&
            PWNativeBannerMode.forAdSize(adUnit.gadSizes?.firstOrNull()) != null
        ) {
            combinedNativeBannerLoader.load(
                context = context,
                adUnit = adUnit,
                gamAdListener = createGAMAdListener(),
                request = createGAMRequestBuilder(adBid).build(),
                adPaidListener = { adValue -> handleAdPaid(adValue) },
                adViewLoadCompleted = { loaderResult ->
                    nativeAd?.destroy()
                    nativeAd = loaderResult.nativeAd

                    replaceInnerAdView(loaderResult.adView)

                    loaderResult.adSize?.let { size ->
                        this.setSize(width = size.width, height = size.height)
                    }

                    logLoadSuccess()
                }
            )
        } else {
            // The standard path never uses a native ad, so one kept from an earlier combined load
            // is released here.
            nativeAd?.destroy()
            nativeAd = null

            viewAdLoader?.let {
                val extras = mutableMapOf<String, Any>()
                // The GAM request builder, carrying the bid, goes in extras only when GAM is among
                // the loader's networks.
                if (it.adNetworkTypes.contains(PWAdNetworkType.GAM)) {
                    extras["GAMAdRequestBuilder"] = createGAMRequestBuilder(adBid)
                }
                it.loadAd(context, extras)
            } ?: run {
                loadStatus = AdLoadStatus.Failed
            }
        }
    }

    private fun replaceInnerAdView(adView: ViewGroup) {
        // Removing the old inner view first keeps a single inner view attached.
        removeInnerAdView()
        innerAdView = adView
        addInnerView(adView)
    }

    /**
     * Internal and mutable, so code in the same module can swap the loader after construction.
     */
    internal var combinedNativeBannerLoader: PWCombinedNativeBannerLoaderInterface

    /**
     * Native ad from the latest combined load; null after destroy or a standard load.
     */
    private var nativeAd: NativeAd? = null
}
