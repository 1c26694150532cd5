package com.eldatec.libs.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.eldatec.libs.core.Logger

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * This class tracks the [Activity]'s [Application.ActivityLifecycleCallbacks] to register
 * Localytics sessions.
 *
 * @param analyticsManager [AnalyticsManager] used to register the Localytics session.
 * @param trackedActivity [Activity] that will have its lifecycle monitored.
 * @param backgroundThreadExecutor [Executor] that runs the session calls off the calling thread.
 */
class AnalyticsLifecycleTracker(
    private val analyticsManager: AnalyticsManager,
    private val trackedActivity: Activity,
    private val backgroundThreadExecutor: Executor =  Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "AnalyticsLifecycleTrackerExecutor")
    }
): Application.ActivityLifecycleCallbacks{

    private val applicationContext = trackedActivity.applicationContext

    override fun onActivityResumed(activity: Activity) {
        // Lifecycle callbacks arrive for every activity of the application. Only the tracked one
        // opens or closes sessions.
        if (activity != trackedActivity) return

        // The default single-thread executor runs tasks in submission order, so a session is
        // started before the next pause ends it. A multi-threaded executor passed in would lose
        // that ordering.
        backgroundThreadExecutor.execute(Runnable {
            Logger.log(this, "`onActivityResumed()` called - opening session")
            analyticsManager.apply {
                startSession(applicationContext)
                // Sent after startSession so the event lands inside the new session.
                sendEvent("catalog.libs.analytics.AppEnteredForeground")
            }
        })
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity != trackedActivity) return

        // `activity == trackedActivity` so close session in a non-blocking way.
        backgroundThreadExecutor.execute(Runnable {
            Logger.log(this, "`onActivityPaused()` called - closing session")
            analyticsManager.apply {
                // Sent before endSession so the event still belongs to the session being closed.
                sendEvent("catalog.libs.analytics.AppEnteredBackground")
                endSession(applicationContext)
            }
        })
    }


    // Do nothing
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

}
