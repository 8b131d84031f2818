/*
 * Callback that reports whether initialization succeeded, with an optional error.
 */
package com.melrelix.playwiresdk

import com.melrelix.playwiresdk.init.PWInitError

fun interface PWInitCallback {
    fun onComplete(success: Boolean, error: PWInitError?)
}
