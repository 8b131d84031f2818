/*
 * Same rule as the Button version: GONE for null or blank text, otherwise VISIBLE with the text.
 */
package com.melrelix.playwiresdk.extensions

import android.view.View
import android.widget.TextView

fun TextView.setTextOrHide(text: String?) {
    if (text.isNullOrBlank()) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
        setText(text)
    }
}
