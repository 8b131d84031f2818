/*
 * Maps weakly held keys to values, with a lock for callers and a sweep that drops entries whose
 * key was collected.
 */
package com.lorvemex.android.sdk

import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock

class WeakKeyMap<TypeKey, TypeValue> {
    val lock = ReentrantLock()
    val entries: HashMap<WeakViewKey<TypeKey>, TypeValue> = HashMap()

    private fun isStale(entry: MutableMap.MutableEntry<WeakViewKey<TypeKey>, TypeValue>): Boolean =
        entry.key.viewRef.get() == null

    fun removeStaleEntries() {
        entries.entries.removeAll { isStale(it) }
    }
}
