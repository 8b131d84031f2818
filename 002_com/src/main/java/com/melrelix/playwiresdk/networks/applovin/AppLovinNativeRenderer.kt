/*
 * Renders a loaded MAX native ad into a host container using a content view from the SDK's
 * factory. For a MaxAd, render empties the container and wraps the content view in a
 * MaxNativeAdView whose binder maps MAX assets to the content view's children. It then adds a
 * small options placeholder, sizes the ad's media view and lets the MAX loader fill the views.
 * Afterwards it hides views whose asset is missing and hands the ad's values to the content view.
 * Any ad object that is not a MaxAd is ignored. The options id is generated once per renderer, and
 * the binder and the added view must share it.
 */
package com.melrelix.playwiresdk.networks.applovin

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.melrelix.playwiresdk.ads.view.nativead.NativeRenderer
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeView
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewContent
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewContentView
import com.melrelix.playwiresdk.ads.view.nativead.PWNativeViewFactory
import com.melrelix.playwiresdk.extensions.applyAspectRatio
import com.melrelix.playwiresdk.extensions.dp
import com.melrelix.playwiresdk.extensions.getOrGenerateId

internal class AppLovinNativeRenderer(private val maNativeAdLoader: MaxNativeAdLoader) : NativeRenderer {
    /**
     * Passed to the binder in createBinder and set on the placeholder in createOptionsView, so
     * both refer to the same view.
     */
    private val optionsViewId = View.generateViewId()
    override fun render(
        container: ViewGroup,
        ad: Any,
        factory: PWNativeViewFactory,
        nativeView: PWNativeView
    ) {
        (ad as? MaxAd)?.let {
            val adContentView = factory.createAdContentView()
            val maView = createMANativeAdView(container, adContentView)
            createOptionsView(maView)
            configureMediaView(it)
            // This step comes after the binder, the options view and the media sizing are in
            // place, because MAX fills the views bound by id. Visibility is adjusted afterwards so
            // it reflects the assets this ad actually has.
            maNativeAdLoader.render(maView, it)
            updateViewsVisibility(adContentView, it)
            // Set content in adContentView
            adContentView.didSetAdContent(makeContent(it))
        }
    }

    /**
     * Use MAX SDK to create the AdView
     */
    private fun createMANativeAdView(
        container: ViewGroup,
        adContentView: PWNativeViewContentView
    ): MaxNativeAdView {
        // Remove previous adView if any
        container.removeAllViews()
        // Mapping between Max values to our components
        val maViewBinder = createBinder(adContentView)
        // MAX SDK Create and add nativeAdView to the container
        val nativeAdView = MaxNativeAdView(maViewBinder, container.context)
        // MATCH_PARENT in both directions lets the MAX view fill the container whose old children
        // were just removed.
        container.addView(nativeAdView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        return nativeAdView
    }

    private fun createBinder(
        adContentView: PWNativeViewContentView
    ): MaxNativeAdViewBinder {
        // The content view must be a ViewGroup, or this cast throws. getOrGenerateId gives a view
        // an id if it has none, so the binder can refer to it. The headline and media views are
        // always bound.
        val builder = MaxNativeAdViewBinder.Builder(adContentView as ViewGroup)
            .setTitleTextViewId(adContentView.headlineTextView.getOrGenerateId())
            .setMediaContentViewGroupId(adContentView.mediaView.getOrGenerateId())
            .setOptionsContentViewGroupId(optionsViewId)
        // optional elements
        adContentView.advertiserTextView?.let {
            builder.setAdvertiserTextViewId(it.getOrGenerateId())
        }
        adContentView.bodyTextView?.let {
            builder.setBodyTextViewId(it.getOrGenerateId())
        }
        adContentView.iconImageView?.let {
            builder.setIconImageViewId(it.getOrGenerateId())
        }
        adContentView.starRatingView?.let {
            builder.setStarRatingContentViewGroupId(it.getOrGenerateId())
        }
        adContentView.callToActionButton?.let {
            builder.setCallToActionButtonId(it.getOrGenerateId())
        }
        adContentView.advertiserTextView?.let {
            builder.setAdvertiserTextViewId(it.getOrGenerateId())
        }
        return builder.build()
    }

    private fun configureMediaView(ad: MaxAd) {
        ad.nativeAd?.mediaView?.apply {
            // The network's media view gets a 120 by 120 dp minimum, and then the ad's own aspect
            // ratio is applied to it.
            minimumWidth = 120.dp
            minimumHeight = 120.dp
        }
        ad.nativeAd?.mediaView?.applyAspectRatio(ad.nativeAd?.mediaContentAspectRatio)
    }

    override fun destroy() {
        // Do nothing
    }

    private fun createOptionsView(adView: MaxNativeAdView) {
        val optionsView = View(adView.context).apply {
            // Same id as the one given to the binder for the options view
            id = optionsViewId
            setBackgroundColor(Color.TRANSPARENT)
        }
        // Fixed 20dp square
        val sizeInPx = (20 * adView.resources.displayMetrics.density).toInt()
        adView.addView(
            optionsView,
            FrameLayout.LayoutParams(sizeInPx, sizeInPx).apply {
                // TOP or END places it in the top corner on the end side, which follows layout
                // direction: right in left-to-right layouts, left in right-to-left ones.
                gravity = Gravity.TOP or Gravity.END
            }
        )
    }

    private fun updateViewsVisibility(
        adContentView: PWNativeViewContentView,
        ad: MaxAd
    ) {
        // If the ad has no nativeAd, all visibilities stay as the factory created them.
        ad.nativeAd?.let {
            adContentView.headlineTextView.visibility =
                if (it.title.isNullOrEmpty()) GONE else VISIBLE

            adContentView.bodyTextView?.visibility =
                if (it.body.isNullOrEmpty()) GONE else VISIBLE

            adContentView.advertiserTextView?.visibility =
                if (it.advertiser.isNullOrEmpty()) GONE else VISIBLE

            adContentView.callToActionButton?.visibility =
                if (it.callToAction.isNullOrEmpty()) GONE else VISIBLE

            // Media stays visible when either a media view or a main image is present.
            adContentView.mediaView.visibility =
                if (it.mediaView == null && it.mainImage == null) GONE else VISIBLE

            adContentView.iconImageView?.visibility =
                if (it.icon == null) GONE else VISIBLE

            // Ratings below 3 hide the view, as does a missing rating: for example, 2.5 hides it
            // and 3.0 shows it.
            adContentView.starRatingView?.visibility =
                if (it.starRating == null || it.starRating!! < 3) GONE else VISIBLE
            adContentView.storeTextView?.visibility = GONE // Not used
            adContentView.priceTextView?.visibility = GONE // Not used
        }
    }

    /**
     * Every field may be null. A zero aspect ratio becomes null, the same as a missing one.
     */
    private fun makeContent(
        ad: MaxAd
    ) = PWNativeViewContent(
        headline = ad.nativeAd?.title,
        body = ad.nativeAd?.body,
        callToAction = ad.nativeAd?.callToAction,
        advertiser = ad.nativeAd?.advertiser,
        icon = ad.nativeAd?.icon?.drawable,
        starRating = ad.nativeAd?.starRating,
        mediaAspectRatio = ad.nativeAd?.mediaContentAspectRatio?.takeIf { it != 0f }
    )
}
