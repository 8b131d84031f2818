/*
 * Int extensions that turn dp into pixels using the system display density and map Configuration
 * orientation constants to names.
 */
package com.melrelix.playwiresdk.extensions

import android.content.res.Configuration
import android.content.res.Resources

/**
 * The fraction is truncated, so 10.dp at density 2.625 gives 26.
 */
internal val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

internal val Int.screenOrientationString: String
    get() = when (this) {
        Configuration.ORIENTATION_PORTRAIT -> "portrait"
        Configuration.ORIENTATION_LANDSCAPE -> "landscape"
        else -> "unknown"
    }
