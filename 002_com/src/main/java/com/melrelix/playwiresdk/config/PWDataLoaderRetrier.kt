/*
 * Wraps another data loader and adds retries. When a load returns no data and sets the retry flag,
 * it schedules another attempt after timeInterval, until count loads have run, and then reports
 * failure. Callbacks and scheduled tasks hold only weak references, so if the retrier is collected
 * mid-chain, the caller's handler is never called.
 */
package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.logger.LoggerImpl
import com.melrelix.playwiresdk.logger.info
import java.lang.ref.WeakReference

/**
 * Wrapper class which acts as data loader but actually wraps some other loader, adding retry logic
 */
class PWDataLoaderRetrier(
    private val dataLoader: PWDataLoaderInterface,
    private val count: Int,
    private val timeInterval: Long
) : PWDataLoaderInterface {

    private var loadCount: Int = 0
    internal var taskScheduler: PWTaskSchedulerInterface = PWTaskScheduler()

    override fun loadConfigData(handler: (String?, Map<String, List<String>>?, Boolean) -> Unit) {
        // Each public call restarts the counter, and the whole retry chain shares this one field.
        loadCount = 1
        innerLoad(handler)
    }

    private fun innerLoad(handler: (String?, Map<String, List<String>>?, Boolean) -> Unit) {
        val weakThis = WeakReference(this)
        dataLoader.loadConfigData { data, headers, shouldRetry ->
            weakThis.get()?.handleResults(data, headers, shouldRetry, handler)
        }
    }

    private fun handleResults(
        data: String?,
        headers: Map<String, List<String>>?,
        shouldRetry: Boolean,
        handler: (String?, Map<String, List<String>>?, Boolean) -> Unit
    ) {
        if (data != null) {
            handler(data, headers, false)
        } else if (shouldRetry && (loadCount < count)) {
            LoggerImpl.shared.info(event = "configRetry", data = mapOf("count" to count, "total" to loadCount))
            loadCount += 1
            val weakThis = WeakReference(this)
            taskScheduler.scheduleTask(timeInterval) { weakThis.get()?.innerLoad(handler) }
        } else {
            handler(null, null, false)
        }
    }
}
