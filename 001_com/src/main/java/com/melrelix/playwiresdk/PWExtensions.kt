package com.melrelix.playwiresdk

import android.content.Context
import android.util.TypedValue
import android.view.View
import com.google.android.gms.ads.AdValue
import java.util.UUID

/**
 * Measures the view at an exact pixel size converted from dp. Layout params are left unchanged.
 */
fun View.setSize(widthDp: Int, heightDp: Int) {
    val widthSpec = View.MeasureSpec.makeMeasureSpec(widthDp.dpToPx(context), View.MeasureSpec.EXACTLY)
    val heightSpec = View.MeasureSpec.makeMeasureSpec(heightDp.dpToPx(context), View.MeasureSpec.EXACTLY)
    measure(widthSpec, heightSpec)
    invalidate()
}

/**
 * Convenience extension to convert dp to px
 * @param context Context
 * @return Int - converted value in px
 */
fun Number.dpToPx(context: Context): Int {
    val px = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        toFloat(),
        context.resources.displayMetrics
    )

    // toInt truncates: 50 dp at density 2.625 gives 131.25 px, returned as 131.
    return px.toInt()
}

/**
 * Convenience extension to convert px to dp
 * @param context Context
 * @return Int - converted value in dp
 */
fun Number.pxToDp(context: Context): Int {
    val metrics = context.resources.displayMetrics
    // Also truncates: 131 px at density 2.625 gives 49.9, returned as 49. A dp to px to dp round
    // trip can therefore lose 1.
    return (toFloat() / metrics.density).toInt()
}

/**
 * Convenience extension to convert micros to double
 * @return Double value
 */
val AdValue.revenue: Double get() = valueMicros / 1000000.0

fun newUuid(prefix: String): String {
    // Produces "<prefix>_<random UUID>", e.g. "banner_" followed by 36 characters.
    return prefix + "_" + UUID.randomUUID().toString()
}
