package com.melrelix.playwiresdk.config

import java.util.Timer
import java.util.TimerTask

class PMTaskScheduler : PMTaskSchedulerInterface {
    private var timer: Timer? = null

    /**
     * Runs the task once after interval milliseconds; every call creates a new Timer.
     */
    override fun scheduleTask(interval: Long, task: () -> Unit) {
        val timer = Timer()
        this.timer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling lets this task's own Timer thread end after this single run.
                timer.cancel()
                if (this@PMTaskScheduler.timer === timer) this@PMTaskScheduler.timer = null
                task()
            }
        }, interval)
    }
}
