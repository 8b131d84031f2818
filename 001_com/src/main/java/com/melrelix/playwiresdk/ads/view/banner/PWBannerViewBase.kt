/*
 * Shared base for banner views that hands ad work to viewAdLoader from PWViewAd. createInnerAdView
 * puts the loader's ad views into one FrameLayout, loadInnerAdView starts the request with
 * network-specific extras, and destroyInnerAdView releases the views. adContents reports the
 * current view for each network. When the loader is missing, or when creation has no condition ad
 * unit, loadStatus is set to Failed and nothing is created or loaded.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.melrelix.playwiresdk.PWAdUnit
import com.melrelix.playwiresdk.ads.PWAd
import com.melrelix.playwiresdk.ads.PWAdNetworkType
import com.melrelix.playwiresdk.ads.view.PWViewAd
import com.melrelix.playwiresdk.headerbidding.PWAdBid

abstract class PWBannerViewBase : PWViewAd {

    // constructors

    constructor(context: Context) : super(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    constructor(
        context: Context?,
        adUnitName: String,
        listener: PWViewAd.Listener? = null
    ) : super(context, adUnitName, listener)

    /**
     * Wraps each network and view pair from the loader as a PWAd; with no loader the list is
     * empty.
     */
    override val adContents: List<PWAd>
        get() = viewAdLoader?.adViews?.map { (network, view) ->
            PWAd(network, view, null)
        } ?: emptyList()

    override fun createInnerAdView(context: Context): ViewGroup? {
        val adUnit = conditionAdUnit()
        val adLoader = viewAdLoader

        return if (adUnit == null || adLoader == null) {
            loadStatus = LoadStatus.Failed
            null
        } else {
            // Every view the loader creates goes into the same container, so the views of several
            // networks stack in the map's iteration order.
            FrameLayout(context).also { container ->
                adLoader.createAdViews(context).values.forEach { ad ->
                    container.addView(ad)
                }
            }
        }
    }

    override fun loadInnerAdView(adUnit: PWAdUnit, adBid: PWAdBid?) {
        val adLoader = viewAdLoader

        if (adLoader == null) {
            loadStatus = LoadStatus.Failed
        } else {
            val extras = mutableMapOf<String, Any?>()

            // add a GAMAdRequestBuilder if GAM is one of the ad network types
            if (adLoader.adNetworkTypes.contains(PWAdNetworkType.GAM))
                // The bid, which may be null, is passed to the builder; without GAM, loadAd
                // receives an empty extras map.
                extras["GAMAdRequestBuilder"] = createGAMRequestBuilder(adBid)

            adLoader.loadAd(context, extras)
        }
    }

    override fun destroyInnerAdView() {
        // Does nothing when there is no loader.
        viewAdLoader?.destroyAdViews()
    }
}
