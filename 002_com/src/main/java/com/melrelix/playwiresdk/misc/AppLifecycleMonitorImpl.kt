package com.melrelix.playwiresdk.misc

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.melrelix.playwiresdk.PlaywireSDK
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Counts started activities: the first start emits FOREGROUND, the stop that leaves none started
 * emits BACKGROUND (not when the activity only restarts for a configuration change). Counting begins
 * when the flow is collected, so an activity already started then is not counted: its stop, with
 * the count at zero, still emits BACKGROUND.
 */
internal class AppLifecycleMonitorImpl(
    private val application: Application? = PlaywireSDK.app
) : AppLifecycleMonitor {
    override val state: Flow<AppLifecycleState> = callbackFlow {
        var startedActivities = 0
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities += 1
                if (startedActivities == 1) {
                    trySend(AppLifecycleState.FOREGROUND)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (startedActivities > 0) {
                    startedActivities -= 1
                }
                if (startedActivities == 0 && !activity.isChangingConfigurations) {
                    trySend(AppLifecycleState.BACKGROUND)
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        application?.registerActivityLifecycleCallbacks(callbacks)
        awaitClose { application?.unregisterActivityLifecycleCallbacks(callbacks) }
    }
}
