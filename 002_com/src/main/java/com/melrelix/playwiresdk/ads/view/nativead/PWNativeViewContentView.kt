/*
 * Declares the views that a native ad layout exposes for ad content. The headline, attribution and
 * media views are required. The other slots default to null, so a layout can leave them out.
 * didSetAdContent is an empty default hook that implementers may override.
 */
package com.melrelix.playwiresdk.ads.view.nativead

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

interface PWNativeViewContentView {
    fun didSetAdContent(adContent: PWNativeViewContent) {}

    val headlineTextView: TextView

    val adAttributionView: TextView
    val mediaView: ViewGroup

    val callToActionButton: Button?
        get() = null
    val bodyTextView: TextView?
        get() = null
    val iconImageView: ImageView?
        get() = null
    val advertiserTextView: TextView?
        get() = null
    val storeTextView: TextView?
        get() = null
    val priceTextView: TextView?
        get() = null
    val starRatingView: ViewGroup?
        get() = null
}
