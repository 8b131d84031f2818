package com.melrelix.playwiresdk.ads.view

import android.os.Handler
import android.os.Looper

/**
 * Runs a view ad's reload handler once after the interval, on the main looper. A new schedule or
 * invalidateLoad cancels the pending one.
 */
internal class PWViewAdAutoRefreshService : PWViewAdAutoRefreshServiceInterface {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    override fun scheduleAutoRefresh(interval: Long, handler: () -> Unit) {
        invalidateLoad()
        val runnable = Runnable {
            pending = null
            handler()
        }
        pending = runnable
        this.handler.postDelayed(runnable, interval)
    }

    override fun invalidateLoad() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
    }
}
