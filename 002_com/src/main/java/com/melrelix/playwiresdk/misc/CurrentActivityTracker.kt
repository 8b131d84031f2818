package com.melrelix.playwiresdk.misc

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Follows the app's activities once registered. activity is the one last created, started or
 * resumed, held weakly; it is cleared when that same activity pauses, stops, saves its state or is
 * destroyed, so it is only found while some activity is in front.
 */
internal object CurrentActivityTracker : Application.ActivityLifecycleCallbacks {
    private var application: Application? = null
    private var currentActivity: WeakReference<Activity>? = null
    private val resumeWaiters = mutableListOf<CompletableDeferred<Activity>>()

    val activity: Activity?
        get() = currentActivity?.get()

    /**
     * Registering again with the same application does nothing; another application replaces the
     * previous one.
     */
    @Synchronized
    fun register(application: Application) {
        if (this.application === application) return
        this.application?.unregisterActivityLifecycleCallbacks(this)
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Completes with the next activity to resume after this call; cancelling it stops the wait.
     */
    @Synchronized
    fun nextResumedActivity(): Deferred<Activity> {
        val deferred = CompletableDeferred<Activity>()
        resumeWaiters.add(deferred)
        deferred.invokeOnCompletion { synchronized(this) { resumeWaiters.remove(deferred) } }
        return deferred
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
        val waiters = synchronized(this) { resumeWaiters.toList() }
        waiters.forEach { it.complete(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        clear(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        clear(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        clear(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        clear(activity)
    }

    // Only the tracked activity clears it: the one going away may stop after the next has resumed.
    private fun clear(activity: Activity) {
        if (currentActivity?.get() === activity) {
            currentActivity = null
        }
    }
}
