package com.melrelix.playwiresdk

import android.util.Log
import java.lang.ref.WeakReference

/*
    This class is the mechanism by which internal components of the SDK can communicate with end-user
    implemented logic, and vise-versa. Think of it as Apple's NSNotificationCenter + Bindings rolled up
    into a single unit.

    Listeners can watch for Notifier events with desired context and data conditions, by adding
    optional filter logic that is evaluated against each incoming notifier event.

    Any module can watch for the abstract (unspecified type) 'listener' as a
    placeholder for any type, to avoid to any single-module dependencies.
 */

object PWNotifier {
    /**
     * The channel keeps its own key reference so notifyEvent can remove the map entry with that
     * exact key.
     */
    private data class PWChannel(
        val listenerRef: WeakReference<Any>,
        val filter: (eventSelector: String, critical: Boolean, context: Map<String,Any>) -> Boolean,
        val action: (listener: Any, event: String, critical: Boolean, context: Map<String,Any>, data: Map<String,Any>) -> Unit
    )

    // The HashMap is keyed by weak references to the listeners.
    // When a listener has been garbage collected,
    // its channel is removed from the map the next time an event is notified.
    private var channels = HashMap<WeakReference<Any>, PWChannel>()

    fun timestamp(): Long {
        return System.currentTimeMillis()
    }

    fun startConsoleLogger() {
        return startConsoleLoggerWithFilter { _, _, _ ->
            true
        }
    }
    fun startConsoleLoggerWithFilter(filter: (eventSelector: String, critical: Boolean, context: Map<String,Any>) -> Boolean) {
        // PWNotifier itself is the listener and is never collected, so each call adds another
        // permanent logger. Two calls log every event twice.
        addListener(this,
            filter = filter,
            action = { _: Any, event: String, critical: Boolean, context: Map<String, Any>, data: Map<String, Any> ->
                if (event == "log") {
                    // A log event without a message prints "...".
                    val message = data["message"] ?: "..."
                    Log.d("PWSDK Log", message.toString())
                } else {
                    val criticalString = if (critical) "<CRITICAL>" else ""
                    val contextString = context.toString()
                    val dataString = data.toString()
                    Log.d("PWSDK", "Logger \nEvent $criticalString: $event  \nContext: $contextString \nData: $dataString")
                }
            }
        )
    }

    fun addListener(
        listener: Any,
        filter: (eventSelector: String, critical: Boolean, context: Map<String, Any>) -> Boolean,
        action: (listener: Any, event: String, critical: Boolean, context: Map<String, Any>, data: Map<String, Any>) -> Unit
    ): PWListenerToken {
        // WeakReference compares by identity, so each call makes a new key and adding the same
        // listener twice registers two channels.
        val listenerRef = WeakReference(listener)
        channels[listenerRef] = PWChannel(
            listenerRef = listenerRef,
            filter = filter,
            action = action
        )

        // The token removes only this registration. Other channels for the same listener stay.
        return PWListenerToken {
            channels.remove(listenerRef)
        }
    }

    fun notifyEvent(
        event: String,
        critical: Boolean,
        context: Map<String, Any>?,
        data: Map<String, Any>?
    ) {
        // Clone the hashmap to avoid concurrent modification while iterating

        val channelsCopy = HashMap<WeakReference<Any>, PWChannel>(channels)
        // Iterating the copy lets removals hit the live map safely. Channels added during this
        // pass only see later events.
        channelsCopy.values.forEach { channel ->
            // Check if object associated with weak reference is still alive
            val listener = channel.listenerRef.get()

            // A collected listener can't receive actions, so its channel is dropped here.
            if (listener == null) {
                // If the listener is dead, remove it from the main hashmap
                channels.remove(channel.listenerRef)
            } else {
                // Filters and actions never get null. A missing context or data becomes empty.
                val ctx = context ?: HashMap()
                // Otherwise, invoke the filter, and run code accordingly
                if (channel.filter.invoke(event, critical, ctx)) {
                    channel.action.invoke(listener, event, critical, ctx, data ?: emptyMap())
                }
            }
        }
    }

    @Suppress("Unused")
    fun log(message: String) {
        // The console logger prints "log" events as the bare message.
        notifyEvent("log", false, null, mapOf( "message" to message))
    }
}
