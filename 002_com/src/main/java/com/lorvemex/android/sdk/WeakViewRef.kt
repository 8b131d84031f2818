/*
 * Holds a view weakly, cast unchecked to the content type.
 */
package com.lorvemex.android.sdk

import android.view.View
import java.lang.ref.WeakReference

class WeakViewRef<TypeContent>(view: View) {
    val view = WeakReference(view as TypeContent)
}
