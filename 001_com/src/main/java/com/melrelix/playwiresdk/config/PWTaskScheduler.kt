package com.melrelix.playwiresdk.config

import java.util.Timer
import java.util.TimerTask

class PWTaskScheduler : PWTaskSchedulerInterface {
    private var timer: Timer? = null
    override fun scheduleTask(interval: Long, task: () -> Unit) {
        // Each call replaces the timer without cancelling the earlier one, which still fires.
        val timer = Timer()
        this.timer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                // This is a one-shot task; cancelling ends this task's own timer thread.
                timer.cancel()
                if (this@PWTaskScheduler.timer === timer) this@PWTaskScheduler.timer = null
                task()
            }
        }, interval)
    }
}
