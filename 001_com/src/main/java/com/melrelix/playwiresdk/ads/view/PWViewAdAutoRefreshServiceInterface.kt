/*
 * Contract for scheduling an auto-refresh handler with an interval, and for invalidating a load.
 */
package com.melrelix.playwiresdk.ads.view

interface PWViewAdAutoRefreshServiceInterface {
    fun scheduleAutoRefresh(interval: Long, handler: () -> Unit)
    fun invalidateLoad()
}
