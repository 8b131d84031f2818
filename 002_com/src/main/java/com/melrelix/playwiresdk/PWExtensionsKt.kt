/*
 * View sizing and conversion helpers: dp to pixels, forced view measurement, and ad revenue from
 * micros.
 */
@file:JvmName("PWExtensionsKt")

package com.melrelix.playwiresdk

import android.content.Context
import android.util.TypedValue
import android.view.View
import com.google.android.gms.ads.AdValue

/**
 * Sets only the measured dimensions through measure() with EXACTLY specs and leaves layout params
 * unchanged.
 */
fun View.setSize(widthDp: Int, heightDp: Int) {
    val width = View.MeasureSpec.makeMeasureSpec(widthDp.dpToPx(context), View.MeasureSpec.EXACTLY)
    val height = View.MeasureSpec.makeMeasureSpec(heightDp.dpToPx(context), View.MeasureSpec.EXACTLY)
    measure(width, height)
    invalidate()
}

// Converts a dp value to pixels using the context's display metrics
fun Number.dpToPx(context: Context): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        context.resources.displayMetrics
    ).toInt()

/**
 * Converts micros to whole currency units, so 1_500_000 becomes 1.5.
 */
val AdValue.revenue get() = valueMicros / 1_000_000.0
