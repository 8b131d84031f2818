package com.melrelix.playwiresdk.extensions

import android.view.View
import androidx.core.view.doOnLayout
import kotlin.math.roundToInt

/**
 * Gives back the id of the view or sets it to View.generateViewId() in the case it's a value of -1.
 *
 * @receiver The view whom id we want.
 * @return The existing view id or a recently generated one.
 */
val View.orGenerateId: Int
    get() {
        if (id == View.NO_ID) {
            id = View.generateViewId()
        }
        return id
    }

/**
 * Applies the specified aspect ratio to this View.
 *
 * This extension function adjusts the height of the View to maintain the given width-to-height
 * aspect ratio. It handles potential null aspect ratios and layout timing issues.
 *
 * @param aspectRatio The aspect ratio (width/height) to apply. If null or not positive, the
 *     function returns without making changes.
 */
fun View.applyAspectRatio(aspectRatio: Float?) {
    if (aspectRatio == null || aspectRatio <= 0f) return

    // Waits for layout so the width is known; runs at once if already laid out.
    doOnLayout { view ->
        if (view.width > 0) {
            // Width 900 at ratio 1.5 gives height 600.
            val newHeight = (view.width / aspectRatio).roundToInt()
            if (view.layoutParams.height != newHeight) {
                // Posted so params change after the current layout pass; the equality check
                // prevents repeated relayouts.
                post {
                    layoutParams = layoutParams?.apply { height = newHeight }
                }
            }
        }
    }
}
