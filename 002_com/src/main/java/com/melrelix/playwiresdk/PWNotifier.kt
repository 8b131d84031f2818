/*
 * Delivers SDK events to weakly held listeners through one shared registry. addListener stores a
 * filter and an action under a new weak-reference key and returns a token that removes that key.
 * notifyEvent runs each live listener's filter and then its action, and drops entries whose
 * listener was collected.
 */
package com.melrelix.playwiresdk

import android.util.Log
import java.lang.ref.WeakReference

typealias PWListenerAction = (listener: Any, eventName: String, critical: Boolean, context: Map<String, Any>, data: Map<String, Any>) -> Unit

object PWNotifier : PWNotifierInterface {
    private data class PWChannel(
        val listenerRef: WeakReference<Any>,
        val filter: (String, Boolean, Map<String, Any>) -> Boolean,
        val action: PWListenerAction
    )

    // keyed by weak ref itself as a key so we can remove cleared weak refs
    private var channels = HashMap<WeakReference<Any>, PWChannel>()
    fun timestamp(): Long {
        return System.currentTimeMillis()
    }

    fun startConsoleLogger() {
        // The filter accepts every event, so all of them reach Logcat.
        startConsoleLoggerWithFilter { _, _, _ -> true }
    }

    @Suppress("SimpleRedundantLet")
    fun startConsoleLoggerWithFilter(filter: (String, Boolean, Map<String, Any>) -> Boolean) {
        // The notifier registers itself, so the entry is never pruned, and each call adds another
        // channel: two calls print every event twice.
        addListener(
            this,
            filter
        ) { _, event, critical, context, data ->
            if (event == "log") {
                // A "log" event with no "message" entry prints "..." instead.
                val message = data["message"]?.let { "$it" } ?: "..."
                Log.d("PWSDK Log", message)
            } else {
                Log.d(
                    "PWSDK",
                    "Logger \n" +
                            "Event ${if (critical) "<CRITICAL>" else ""}: $event  \n" +
                            "Context: $context \n" +
                            "Data: $data"
                )
            }
        }
    }

    fun addListener(
        listener: Any,
        filter: (String, Boolean, Map<String, Any>) -> Boolean,
        action: PWListenerAction
    ): PWListenerToken {
        // Each call makes a new key that is compared by identity, so adding the same listener
        // twice notifies it twice.
        val weakRef = WeakReference(listener)
        channels[weakRef] = PWChannel(weakRef, filter, action)
        return PWListenerToken {
            channels.remove(weakRef)
        }
    }

    override fun log(message: String) {
        // Sent as a non-critical "log" event, which the console logger prints under the "PWSDK
        // Log" tag.
        notifyEvent("log", false, null, mapOf("message" to message))
    }

    fun notifyEvent(
        event: String,
        critical: Boolean,
        context: Map<String, Any>?,
        data: Map<String, Any>?
    ) {
        // Iterates a copy so that removals, whether here or through a token called inside an
        // action, do not change the map being looped over.
        val channelMap = HashMap(channels)
        channelMap.values.forEach {
            it.listenerRef.get()?.let { obj ->
                val ctx = context ?: HashMap()
                if (it.filter(event, critical, ctx)) {
                    it.action(obj, event, critical, ctx, data ?: mapOf())
                }
            } ?: run {
                channels.remove(it.listenerRef)
            }
        }
    }
}
