package com.melrelix.playwiresdk.config

import java.util.Timer
import java.util.TimerTask

class PWTaskScheduler : PWTaskSchedulerInterface {
    private var timer: Timer? = null
    override fun scheduleTask(interval: Long, task: () -> Unit) {
        // Each call replaces the timer without cancelling the earlier one, which still fires.
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // This is a one-shot task; cancelling ends the timer's background thread.
                timer?.cancel()
                timer = null
                task()
            }
        }, interval)
    }
}
