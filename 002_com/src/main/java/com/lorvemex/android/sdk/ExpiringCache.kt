/*
 * Maps keys to WeakViewRef wrappers and removes every entry whose view reference yields null; no
 * method here takes the lock.
 */
package com.lorvemex.android.sdk

import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock

internal class ExpiringCache<TypeKey, TypeValue> {
    val lock = ReentrantLock()
    val entries = HashMap<TypeKey, WeakViewRef<TypeValue>>()

    companion object {
        private fun isCleared(entry: Map.Entry<*, WeakViewRef<*>>): Boolean =
                (entry.value.view.get() == null)
    }

    /**
     * Removes the entries in place through the map's entry view.
     */
    fun removeCleared() {
        entries.entries.removeAll { isCleared(it) }
    }

    fun removeStaleEntries() = removeCleared()
}
