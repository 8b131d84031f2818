/*
 * Contract for running a task after the given interval; implementations decide timing and thread.
 */
package com.melrelix.playwiresdk.config

interface PWTaskSchedulerInterface {
    fun scheduleTask(interval: Long, task: () -> Unit)
}
