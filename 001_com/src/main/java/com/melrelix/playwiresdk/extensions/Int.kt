/*
 * Converts dp to whole pixels by system density, truncating: 10 at 2.75 gives 27.
 */
package com.melrelix.playwiresdk.extensions

import android.content.res.Resources

val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
