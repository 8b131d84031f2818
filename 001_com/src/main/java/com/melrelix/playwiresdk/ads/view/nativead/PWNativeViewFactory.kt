package com.melrelix.playwiresdk.ads.view.nativead

/**
 * Handed to the renderer on every render; set only through PWNativeView's four-argument
 * constructor.
 */
interface PWNativeViewFactory {
    /**
     * Create an ad content view to be displayed by native ads. Inflate any layout resources or construct any custom views in this method.
     * No need to assign or map views. Renderer is responsible for attaching views to correct properties.
     */
    fun createAdContentView(): PWNativeViewContentView
}
