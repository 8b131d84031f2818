/*
 * Copies a NativeAd's assets into the matching child views of a NativeAdView and registers those
 * views with it. Each view is looked up by ID, and a layout without that ID leaves the asset
 * unregistered, so the helper works with sparse layouts. Optional assets (advertiser, media and
 * star rating) hide their view when the value is absent and show it otherwise. This keeps a view
 * from showing stale content when it is filled again. The ad is bound only after every asset view
 * has been assigned.
 */
package com.melrelix.playwiresdk.ads.view.banner

import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.melrelix.playwiresdk.R

object PWNativeBannerViewHelper {
    fun configureView(adView: NativeAdView, nativeAd: NativeAd) {
        adView.headlineView = adView.findViewById<TextView>(R.id.pw_ad_headline)
            ?.also { it.text = nativeAd.headline }

        adView.iconView = adView.findViewById<ImageView>(R.id.pw_ad_app_icon)?.also {
            // A missing icon leaves the image view's current drawable in place.
            nativeAd.icon?.apply { it.setImageDrawable(drawable) }
        }

        adView.callToActionView = adView.findViewById<TextView>(R.id.pw_ad_call_to_action)
            ?.also { it.text = nativeAd.callToAction }

        adView.advertiserView = adView.findViewById<TextView>(R.id.pw_ad_advertiser)?.also {
            // The advertiser may be missing, in which case its view is hidden.
            if (nativeAd.advertiser.isNullOrBlank()) {
                it.visibility = View.GONE
            } else {
                it.text = nativeAd.advertiser
                it.visibility = View.VISIBLE
            }
        }

        // The media view is shown only when the ad has media content.
        adView.mediaView = adView.findViewById<MediaView>(R.id.pw_ad_media)?.also { media ->
            nativeAd.mediaContent?.let {
                media.mediaContent = it
                media.visibility = View.VISIBLE
            } ?: kotlin.run {
                media.visibility = View.GONE
            }
        }

        adView.starRatingView = adView.findViewById<RatingBar>(R.id.pw_ad_stars)?.also { bar ->
            nativeAd.starRating?.let {
                // The Double rating is narrowed to a Float for the RatingBar, and a null rating
                // hides the bar.
                bar.rating = it.toFloat()
                bar.visibility = View.VISIBLE
            } ?: kotlin.run {
                bar.visibility = View.GONE
            }
        }

        // This is called last because the ad view expects its asset views to be set before the ad
        // is attached.
        adView.setNativeAd(nativeAd)
    }
}
