/*
 * Contract for running a task after the given interval.
 */
package com.melrelix.playwiresdk.config

interface PMTaskSchedulerInterface {
    fun scheduleTask(interval: Long, task: () -> Unit)
}
