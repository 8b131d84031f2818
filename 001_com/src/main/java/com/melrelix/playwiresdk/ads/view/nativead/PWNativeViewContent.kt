package com.melrelix.playwiresdk.ads.view.nativead

import android.graphics.drawable.Drawable

/**
 * Native Ad Content
 *
 * @property headline Headline
 * @property body Body
 * @property callToAction Call to action
 * @property advertiser Advertiser name
 * @property icon Ad icon
 * @property starRating Star rating
 * @property store Store
 * @property price Price
 * @property mediaAspectRatio Media aspect ratio
 */
class PWNativeViewContent(
    var headline: String? = null,
    var body: String? = null,
    var callToAction: String? = null,
    var advertiser: String? = null,
    var icon: Drawable? = null,
    var starRating: Double? = null,
    var store: String? = null,
    var price: String? = null,
    var mediaAspectRatio: Float? = null
)
