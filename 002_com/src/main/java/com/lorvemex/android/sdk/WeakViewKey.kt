/*
 * Wraps a view in a weak reference so it can serve as a hash key without keeping the view alive,
 * with equality based on the identity of the referent.
 */
package com.lorvemex.android.sdk

import android.view.View
import java.lang.ref.WeakReference

class WeakViewKey<TypeContent>(view: View?){
    val viewRef: WeakReference<TypeContent> = WeakReference(view as TypeContent)
    /**
     * Computed once at construction, so the hash stays fixed after the view is collected.
     */
    val hash: Int = System.identityHashCode(view) xor 17 xor (view?.hashCode() ?: 0)

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            (other as? WeakViewKey<*>)?.let { any ->
                if (viewRef.get() !== any.viewRef.get()) {
                    return false
                }
            } ?: return false
        }
        return true
    }

    override fun hashCode(): Int {
        return hash
    }
}
