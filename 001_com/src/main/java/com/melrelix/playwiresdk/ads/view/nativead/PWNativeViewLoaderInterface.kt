package com.melrelix.playwiresdk.ads.view.nativead

import android.content.Context
import com.melrelix.playwiresdk.ads.PWAdRevenue

/**
 * Platform-agnostic loader for a native ad.
 *
 * Each call to [load] should represent a single ad load attempt.
 * Use [destroy] to release any underlying ad loaders or ad resources.
 */
interface PWNativeViewLoaderInterface {
    /**
     * Callback for the impression state.
     * The default implementation stores nothing and always returns null.
     */
    var onImpression: (() -> Unit)?
        get() = null
        set(value) {}

    /**
     * Callback for the clicked state.
     * The default implementation stores nothing and always returns null.
     */
    var onClick: (() -> Unit)?
        get() = null
        set(value) {}

    /**
     * Loads a native ad.
     *
     * The `request` and `listener` parameters are platform-specific types (currently Google Mobile Ads).
     *
     * Implementations MUST call [loadCallback] on successful ad load.
     * Implementations MAY invoke [onPaid] when a paid event occurs.
     * Implementations SHOULD invoke [onFailed] with an error message on failures.
     */
    fun load(
        context: Context,
        adUnitId: String,
        request: Any?,
        listener: Any?,
        onPaid: ((PWAdRevenue) -> Unit)?,
        onFailed: ((String) -> Unit)?,
        loadCallback: (Any) -> Unit
    )

    /**
     * Destroys any platform-specific loaders / resources owned by this interface.
     */
    fun destroy() { /* no-op */ }
}
