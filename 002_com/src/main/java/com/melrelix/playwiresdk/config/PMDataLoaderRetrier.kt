/*
 * Wraps another loader and repeats a failed load, making at most count attempts in all, with
 * timeInterval between attempts through a task scheduler. loadConfigData resets the attempt
 * counter to 1, and innerLoad calls the wrapped loader. handleResults then either passes the data
 * on, gives up with null, or schedules the next innerLoad.
 */
package com.melrelix.playwiresdk.config

import java.lang.ref.WeakReference

//hard core retry wrapper for loading of config data
internal class PMDataLoaderRetrier(private val dataLoader:PMDataLoaderInterface, private val count:Int, private val timeInterval:Long):PMDataLoaderInterface {
    internal var taskScheduler: PMTaskSchedulerInterface = PMTaskScheduler()
    private var loadCount = 0

    override fun loadConfigData(handler: (String?, Boolean) -> Unit) {
        loadCount = 1
        innerLoad(handler)
    }

    private fun innerLoad(handler:(String?, Boolean) -> Unit) {

        // The weak reference means a late callback does nothing once this retrier has been
        // collected.
        val self = WeakReference(this)
        dataLoader.loadConfigData { configData,retry ->
            self.get()?.handleResults(configData, retry, handler)
        }
    }

    private fun handleResults(configData: String?, retry:Boolean, handler: (String?, Boolean) -> Unit) {
        if (configData != null) {
            handler(configData, false)
            return
        }

        // Example: with count 3, failures on attempts 1 and 2 reschedule, and a third failure
        // reports null. A false retry flag stops at once.
        if (!retry || loadCount >= count) {
            handler(null, false)
            return
        }

        loadCount += 1

        val self = WeakReference(this)
        taskScheduler.scheduleTask(timeInterval) {
            self.get()?.innerLoad(handler)
        }
    }
}
