/*
 * Hides the button for null or blank text; otherwise shows it with that text.
 */
package com.melrelix.playwiresdk.extensions

import android.view.View
import android.widget.Button

fun Button.setTextOrHide(text: String?) {
    if (text.isNullOrBlank()) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
        setText(text)
    }
}
