/*
 * Contract for drawing one network's native ad into a container and releasing it later.
 */
package com.melrelix.playwiresdk.ads.view.nativead

import android.view.ViewGroup

internal interface NativeRenderer {
    fun render(
        container: ViewGroup,
        ad: Any,
        factory: PWNativeViewFactory,
        nativeView: PWNativeView
    )

    fun destroy()
}
