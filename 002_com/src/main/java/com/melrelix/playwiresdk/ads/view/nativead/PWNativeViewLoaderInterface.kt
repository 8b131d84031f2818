/*
 * Contract for native ad loaders: load reports through callbacks with loosely typed Any
 * parameters, while destroy, onImpression and onClick have no-op defaults, so an implementer must
 * supply only load.
 */
package com.melrelix.playwiresdk.ads.view.nativead

import android.content.Context
import com.melrelix.playwiresdk.ads.PWAdRevenue

interface PWNativeViewLoaderInterface {
    fun load(
        context: Context,
        adUnitId: String,
        request: Any?,
        listener: Any?,
        onPaid: ((PWAdRevenue) -> Unit)?,
        onFailed: ((String) -> Unit)?,
        loadCallback: (Any, String?) -> Unit,
    )

    fun destroy() {}

    var onImpression: (() -> Unit)?
        get() = null
        set(_) {}

    var onClick: (() -> Unit)?
        get() = null
        set(_) {}
}
