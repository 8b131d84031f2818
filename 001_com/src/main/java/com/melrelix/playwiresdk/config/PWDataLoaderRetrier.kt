/*
 * Wraps another data loader and repeats a failed load after a fixed delay while the inner loader
 * marks the failure retriable and fewer than count attempts have run. Each retry posts a
 * configRetry event. Success or giving up reaches the handler with retriable false. The callbacks
 * hold only weak references, so if the retrier is collected, a pending result is dropped and the
 * handler is never called.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWNotifier
import java.lang.ref.WeakReference

/**
 * failure retriable data loader
 */
class PWDataLoaderRetrier(
    private val dataLoader: PWDataLoaderInterface,
    private val count: Int,
    private val timeInterval: Long
) : PWDataLoaderInterface {

    /**
     * Attempts made so far, the first included; loadConfigData resets it to 1, so overlapping
     * loads share one counter.
     */
    private var loadCount = 0

    internal var taskScheduler: PWTaskSchedulerInterface = PWTaskScheduler()

    override fun loadConfigData(handler: (data: String?, retriable: Boolean) -> Unit) {
        loadCount = 1
        innerLoad(handler)
    }

    private fun innerLoad(handler: (data: String?, retriable: Boolean) -> Unit) {
        val holder = WeakReference(this)

        dataLoader.loadConfigData { data: String?, retriable: Boolean ->
            holder.get()?.handleResults(data, retriable, handler)
        }
    }

    private fun handleResults(
        data: String?,
        retriable: Boolean,
        handler: (data: String?, retriable: Boolean) -> Unit
    ) {
        when {
            data != null -> {
                handler(data, false)
            }
            // With count 3, attempts 1 and 2 schedule a retry; after the third retriable failure
            // loadCount is 3, not below 3, so the else branch ends the load.
            retriable && loadCount < count -> {
                PWNotifier.notifyEvent(
                    "configRetry", isError = false, secondsToRefresh = null,
                    mapOf("count" to count, "total" to loadCount)
                )
                loadCount += 1

                val holder = WeakReference(this)

                taskScheduler.scheduleTask(timeInterval) {
                    holder.get()?.innerLoad(handler)
                }
            }
            else -> {
                handler(null, false)
            }
        }
    }
}
