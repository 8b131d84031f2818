/*
 * Renders a Google Mobile Ads NativeAd into a caller-supplied container. It builds a NativeAdView,
 * fills it with a content view from the factory, and registers that content view's subviews as the
 * ad's asset views. render runs a fixed order: release the previously rendered ad, build the view
 * tree, insert the media and rating children, register the asset views, fill in text and images,
 * attach the ad, then report a PWNativeViewContent summary to the content view. The last ad is
 * kept in googleAd so the next render or destroy can release it.
 */
package com.melrelix.playwiresdk.ads.view.nativead

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RatingBar
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.melrelix.playwiresdk.extensions.applyAspectRatio
import com.melrelix.playwiresdk.extensions.dp
import com.melrelix.playwiresdk.extensions.setImageOrHide
import com.melrelix.playwiresdk.extensions.setTextOrHide

internal class GoogleNativeRenderer : NativeRenderer {

    /**
     * Ad last passed to setNativeAd; it is destroyed and replaced on each render, and cleared by
     * destroy.
     */
    private var googleAd: NativeAd? = null

    override fun render(container: ViewGroup, ad: Any, factory: PWNativeViewFactory, nativeView: PWNativeView) {
        // Any other ad type is ignored without touching the container or the previous ad.
        val nativeAd = ad as? NativeAd ?: return

        // The old ad is destroyed before its views are torn down, and the native view's reference
        // is cleared so it never points at a half-built view.
        googleAd?.destroy()
        nativeView.googleNativeAdView = null

        val nativeAdView = createNativeAdView(container)
        val contentView = createAdContentView(nativeAdView, factory)
        // Media and rating children must exist before bindViews, which reads the media holder's
        // first child to register the MediaView.
        createMediaView(contentView, container.context)
        createStarRatingView(contentView, container.context)

        nativeView.googleNativeAdView = nativeAdView

        bindViews(contentView, nativeAdView)
        bindContents(nativeAd, contentView)
        // Called only after bindViews, so the asset views are already registered when the ad is
        // attached.
        nativeAdView.setNativeAd(nativeAd)

        contentView.didSetAdContent(makeContent(nativeAd))

        googleAd = nativeAd
    }

    override fun destroy() {
        googleAd?.destroy()
        googleAd = null
    }

    private fun createNativeAdView(container: ViewGroup): NativeAdView {
        // Removing every child means each render replaces whatever the container showed before,
        // including a previous NativeAdView.
        container.removeAllViews()

        val view = NativeAdView(container.context)
        view.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        return view.also {
            container.addView(it)
        }
    }

    private fun createAdContentView(nativeAdView: NativeAdView,
                                    factory: PWNativeViewFactory) : PWNativeViewContentView {
        return factory.createAdContentView().also {
            nativeAdView.addView(it as View, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
    }

    private fun bindContents(nativeAd: NativeAd, contentView: PWNativeViewContentView) {

        /** Headlines can be null, but must be updated */
        contentView.headlineTextView.text = nativeAd.headline

        contentView.bodyTextView?.setTextOrHide(nativeAd.body)

        contentView.advertiserTextView?.setTextOrHide(nativeAd.advertiser)

        /** Images can be null, but must be updated */
        contentView.iconImageView?.setImageOrHide(nativeAd.icon?.drawable)

        contentView.storeTextView?.setTextOrHide(nativeAd.store)

        contentView.priceTextView?.setTextOrHide(nativeAd.price)

        contentView.callToActionButton?.setTextOrHide(nativeAd.callToAction)

        val starRating = nativeAd.starRating
        // Null when there is no holder or its first child is not a RatingBar; visibility is still
        // set on the holder.
        val starRatingBar = contentView.starRatingView?.getChildAt(0) as? RatingBar

        // Only ratings of 3 or more are shown: 4.5 fills four and a half stars, while 2.5 or a
        // missing rating hides the holder.
        if (starRating != null && starRating >= 3) {
            starRatingBar?.rating = starRating.toFloat()
            contentView.starRatingView?.visibility = View.VISIBLE
        } else {
            contentView.starRatingView?.visibility = View.GONE
        }

        // createMediaView placed the MediaView as the first child; any other child leaves media
        // unbound.
        val mediaView = contentView.mediaView.getChildAt(0) as? MediaView
        mediaView?.setMediaContent(nativeAd.mediaContent)
        mediaView?.applyAspectRatio(nativeAd.mediaContent?.aspectRatio)
    }

    private fun makeContent(nativeAd: NativeAd): PWNativeViewContent =
        PWNativeViewContent(
            headline = nativeAd.headline,
            body = nativeAd.body,
            callToAction = nativeAd.callToAction,
            advertiser = nativeAd.advertiser,
            icon = nativeAd.icon?.drawable,
            starRating = nativeAd.starRating,
            store = nativeAd.store,
            price = nativeAd.price,
            mediaAspectRatio = nativeAd.mediaContent?.aspectRatio?.takeIf { it != 0f }
        )

    private fun createMediaView(
        contentView: PWNativeViewContentView,
        context: Context
    ) {
        val mediaViewHolder = contentView.mediaView

        // An existing MediaView is kept, so repeated renders into the same content view don't
        // rebuild it.
        if (mediaViewHolder.getChildAt(0) is MediaView) return

        val size = 120.dp

        val mediaView = MediaView(context).apply {
            minimumWidth = size
            minimumHeight = size
        }

        mediaViewHolder.removeAllViews()
        mediaViewHolder.addView(mediaView)
    }

    private fun createStarRatingView(
        contentView: PWNativeViewContentView,
        context: Context
    ) {
        // Content views without a star holder simply get no rating bar.
        val holder = contentView.starRatingView ?: return

        if (holder.getChildAt(0) is RatingBar) return

        val ratingBar = RatingBar(
            context,
            null,
            android.R.attr.ratingBarStyleSmall
        ).apply {

            numStars = 5
            stepSize = 0.5f
            // Indicator mode makes the bar display-only; half steps let a rating such as 3.5 show
            // exactly.
            setIsIndicator(true)

            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            progressTintList = ColorStateList.valueOf(
                Color.parseColor("#FFD700") // gold
            )
        }

        holder.removeAllViews()
        holder.addView(ratingBar)
    }



    private fun bindViews(contentView: PWNativeViewContentView, nativeAdView: NativeAdView) {
        nativeAdView.headlineView = contentView.headlineTextView

        nativeAdView.bodyView = contentView.bodyTextView

        nativeAdView.iconView = contentView.iconImageView

        nativeAdView.advertiserView = contentView.advertiserTextView

        nativeAdView.storeView = contentView.storeTextView

        nativeAdView.priceView = contentView.priceTextView

        nativeAdView.callToActionView = contentView.callToActionButton

        val mediaChild = contentView.mediaView
            .getChildAt(0) as? com.google.android.gms.ads.nativead.MediaView

        nativeAdView.mediaView = mediaChild
    }
}
