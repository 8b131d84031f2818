package com.melrelix.playwiresdk.extensions

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

/**
 * Sets the image drawable to the given drawable if not null. If it is null hides the ImageView.
 *
 * @param drawable the drawable to be set. If null, sets visibility to GONE.
 * @see [ImageView.setImageDrawable]
 * @see [View.GONE]
 * @see [View.VISIBLE]
 */
fun ImageView.setImageOrHide(drawable: Drawable?) {
    if (drawable == null) {
        visibility = View.GONE
    } else {
        // Visibility is set back explicitly, since an earlier null call may have left it GONE.
        visibility = View.VISIBLE
        setImageDrawable(drawable)
    }
}
