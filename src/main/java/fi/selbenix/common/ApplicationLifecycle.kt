/*
 * Counts the activities between onActivityStarted and onActivityStopped across the whole
 * application and reports only the edges. The count going from 0 to 1 means the app came to the
 * foreground, and going from 1 to 0 means it went to the background.
 */
package fi.selbenix.common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells when the first activity starts and when the last one stops.
 */
class ApplicationLifecycle(application: Application, private val callbacks: Callbacks) {

    interface Callbacks {
        fun onAppToForeground()
        fun onAppToBackground()
    }

    /**
     * Activities started before this object was built are not in the count.
     */
    private var startedActivities = 0

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities += 1
                // Only the first start calls back; with one activity open, starting a second moves
                // the count from 1 to 2 and calls nothing.
                if (startedActivities == 1) {
                    callbacks.onAppToForeground()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities -= 1
                if (startedActivities == 0) {
                    callbacks.onAppToBackground()
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
