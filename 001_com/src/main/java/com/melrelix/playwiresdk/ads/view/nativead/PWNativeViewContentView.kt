package com.melrelix.playwiresdk.ads.view.nativead

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

/**
 * Interface for custom view for native ad content
 */
interface PWNativeViewContentView {
    /**
    * For listening to when new ad content is set. Can be used to update UI when new ad assets are loaded. No need to assign or map
    * views here. Renderer is responsible for attaching views to the correct properties.
    *
    * @param adContent Ad content
    */
    fun didSetAdContent(adContent: PWNativeViewContent) {}
    /**
     * Attribution, media and headline views are required; every other getter defaults to null,
     * leaving the renderer no view for that asset.
     */
    fun getAdAttributionView(): TextView
    fun getMediaView(): ViewGroup
    fun getHeadlineTextView(): TextView
    fun getCallToActionButton(): Button? { return null }
    fun getBodyTextView(): TextView? { return null }
    fun getIconImageView(): ImageView? { return null }
    fun getAdvertiserTextView(): TextView? { return null }
    fun getStoreTextView(): TextView? { return null }
    fun getPriceTextView(): TextView? { return null }
    fun getStarRatingView(): ViewGroup? { return null }

}
