/*
 * Keeps weak references to the most recently resumed and most recently started activities, written
 * by lifecycle callbacks and read by the two getters, which skip any activity that is finishing or
 * destroyed. Both getters return null until the callbacks are registered.
 */
package adsmanager.core.mediation

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Tracks the currently resumed and the last started activity.
 *
 * Only activities that are neither finishing nor destroyed are returned.
 */
class CurrentActivityTracker(application: Application) {

    /**
     * Volatile because the callbacks write on the main thread while the getters may run on any
     * thread; weak so the tracker never keeps an activity alive.
     */
    @Volatile
    private var currentResumedActivity: WeakReference<Activity>? = null

    @Volatile
    private var lastStartedActivity: WeakReference<Activity>? = null

    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityStarted(activity: Activity) {
            lastStartedActivity = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            currentResumedActivity = WeakReference(activity)
        }

        // The field is cleared only if it still holds this activity, so a pause cannot erase an
        // activity that was resumed later.
        override fun onActivityPaused(activity: Activity) {
            if (currentResumedActivity?.get() === activity) {
                currentResumedActivity = null
            }
        }

        // When A opens B, B starts before A stops; the identity check keeps B recorded.
        override fun onActivityStopped(activity: Activity) {
            if (lastStartedActivity?.get() === activity) {
                lastStartedActivity = null
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) {
            if (currentResumedActivity?.get() === activity) {
                currentResumedActivity = null
            }
            if (lastStartedActivity?.get() === activity) {
                lastStartedActivity = null
            }
        }
    }

    /**
     * Registration happens on the main looper. From another thread it is posted, so activities
     * already running are seen only at their next start or resume.
     */
    init {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        } else {
            Handler(Looper.getMainLooper()).post {
                application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
            }
        }
    }

    fun getCurrentActivity(): Activity? {
        return currentResumedActivity?.get()?.takeIf { it.isUsable() }
    }

    /**
     * Returns the resumed activity, or else the last started one, if it is still usable.
     */
    fun getForegroundActivity(): Activity? {
        // Falls back to an activity that is started but not resumed.
        return getCurrentActivity() ?: lastStartedActivity?.get()?.takeIf { it.isUsable() }
    }

    private fun Activity.isUsable(): Boolean = !isFinishing && !isDestroyed
}
