/*
 * View helpers that give a view an id on demand and set its height from its width and a
 * width-to-height ratio, waiting for a layout pass when the current width may be stale.
 */
package com.melrelix.playwiresdk.extensions

import android.view.View
import kotlin.math.roundToInt

/**
 * An existing id is kept; otherwise a generated one is stored, so later calls return the same
 * value.
 */
internal fun View.getOrGenerateId(): Int = if (id == View.NO_ID) {
    id = View.generateViewId()
    id
} else id

internal fun View.applyAspectRatio(aspectRatio: Float?) {
    if (aspectRatio == null || aspectRatio <= 0) return

    // Before the first layout, or while a layout is pending, the width may be outdated, so the
    // height is worked out on the next layout change.
    if (!isLaidOut || isLayoutRequested) {
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int,
                oldRight: Int, oldBottom: Int
            ) {
                // The listener removes itself first, so it runs only once.
                v.removeOnLayoutChangeListener(this)
                val width = v.width
                if (width > 0) {
                    // Width 1080 at ratio 1.5 gives a height of 720.
                    val height = (width / aspectRatio).roundToInt()
                    if (v.layoutParams.height != height) {
                        // The height change is posted to run after the current layout pass; it is
                        // skipped when the height already matches, which avoids repeated
                        // relayouts.
                        post {
                            layoutParams.height = height
                            requestLayout()
                        }
                    }
                }
            }
        })
    } else {
        val width = width
        if (width > 0) {
            val height = (width / aspectRatio).roundToInt()
            if (layoutParams.height != height) {
                post {
                    layoutParams.height = height
                    requestLayout()
                }
            }
        }
    }
}
