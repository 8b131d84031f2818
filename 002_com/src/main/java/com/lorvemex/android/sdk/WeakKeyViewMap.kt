/*
 * Like a weak-keyed map, but values are weak view references too; the sweep removes an entry only
 * when both key and value were collected.
 */
package com.lorvemex.android.sdk

import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock

class WeakKeyViewMap<TypeKey, TypeValue> {
    val lock = ReentrantLock()
    val entries: HashMap<WeakViewKey<TypeKey>, WeakViewRef<TypeValue>> = HashMap()

    private fun isStale(entry: MutableMap.MutableEntry<WeakViewKey<TypeKey>, WeakViewRef<TypeValue>>): Boolean =
        entry.key.viewRef.get() == null && entry.value.view.get() == null

    fun removeStaleEntries() {
        entries.entries.removeAll { isStale(it) }
    }
}
