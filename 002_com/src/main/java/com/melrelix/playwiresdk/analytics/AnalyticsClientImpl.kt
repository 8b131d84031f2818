/*
 * Stores analytics events and uploads them when any of these happens: a 60-second scheduler ticks,
 * the network status changes, the app goes to the background, or new settings arrive. The
 * constructor starts three collectors on a main-thread scope, and they run for the life of that
 * scope. Every trigger goes through tryFlush, which skips the upload while the last network status
 * was offline and passes the current settings, possibly null, to the uploader.
 */
package com.melrelix.playwiresdk.analytics

import com.melrelix.playwiresdk.config.PWAnalyticsSettings
import com.melrelix.playwiresdk.misc.AppLifecycleMonitor
import com.melrelix.playwiresdk.misc.AppLifecycleMonitorImpl
import com.melrelix.playwiresdk.misc.AppLifecycleState
import com.melrelix.playwiresdk.misc.NetworkMonitor
import com.melrelix.playwiresdk.misc.NetworkMonitorImpl
import com.melrelix.playwiresdk.misc.Scheduler
import com.melrelix.playwiresdk.misc.SchedulerImpl
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

internal class AnalyticsClientImpl(
    private val store: AnalyticsEventStore = AnalyticsEventStoreImpl.shared,
    private val uploader: AnalyticsEventUploader = AnalyticsEventUploaderImpl.shared,
    private val scheduler: Scheduler = SchedulerImpl(),
    private val networkMonitor: NetworkMonitor = NetworkMonitorImpl(),
    private val appLifecycleMonitor: AppLifecycleMonitor = AppLifecycleMonitorImpl(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
) : AnalyticsClient {

    private var settings: PWAnalyticsSettings? = null
    /**
     * Starts as true, so flushes that happen before the first network update are not blocked.
     */
    private var isConnected = true

    init {
        startScheduler()
        startNetworkMonitor()
        startAppLifecycleMonitor()
    }

    private fun startScheduler() {
        scope.launch {
            scheduler.schedule(60.toDuration(DurationUnit.SECONDS)).collect {
                tryFlush()
            }
        }
    }

    private fun startNetworkMonitor() {
        scope.launch {
            networkMonitor.statusUpdates.collect {
                // The status is stored before flushing, so tryFlush sees the new value and a
                // reconnect triggers an upload at once.
                isConnected = it
                tryFlush()
            }
        }
    }

    private fun startAppLifecycleMonitor() {
        scope.launch {
            // Flush whenever the app moves to the background
            appLifecycleMonitor.state
                .filter { it == AppLifecycleState.BACKGROUND }
                .collect {
                    tryFlush()
                }
        }
    }

    private suspend fun tryFlush() {
        if (!isConnected) {
            return
        }
        // The settings are still null here if setAnalyticsSettings has not yet been called.
        uploader.flush(settings)
    }

    companion object {
        /**
         * Built on first access, which is when its collectors start.
         */
        val shared: AnalyticsClient by lazy {
            AnalyticsClientImpl()
        }
    }

    /**
     * Pass analytics settings to the client and handle flushing
     */
    override fun setAnalyticsSettings(settings: PWAnalyticsSettings?) {
        this.settings = settings
        scope.launch { tryFlush() }
    }

    /**
     * Append events to the event store
     */
    override fun log(events: List<AnalyticsEvent>) {
        // Appending runs asynchronously and does not flush, so events wait in the store for the
        // next trigger.
        scope.launch {
            store.append(events)
        }
    }
}
