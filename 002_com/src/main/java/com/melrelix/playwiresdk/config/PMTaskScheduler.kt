package com.melrelix.playwiresdk.config

import java.util.Timer
import java.util.TimerTask

class PMTaskScheduler : PMTaskSchedulerInterface {
    private var timer: Timer? = null

    /**
     * Runs the task once after interval milliseconds; every call creates a new Timer.
     */
    override fun scheduleTask(interval: Long, task: () -> Unit) {
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling lets the Timer thread end after this single run.
                timer?.cancel()
                timer = null
                task()
            }
        }, interval)
    }
}
