/*
 * Ties analytics sessions to the whole app's foreground and background state by observing the
 * process lifecycle. Start and stop events are handed to AnalyticsManager on a background
 * executor. Events arrive only between register and unregister.
 */
package com.beltatia.platform.services.analytics

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.eldatec.libs.core.Logger

import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal class AnalyticsLifecycleTracker(
    private val analyticsManager: AnalyticsManager,
    private val applicationContext: Context,
    private val backgroundThreadExecutor: Executor = Executors.newSingleThreadExecutor { Thread(it, "AnalyticsLifecycleTrackerExecutor") }
) : LifecycleEventObserver {

    fun register() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    fun unregister() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> backgroundThreadExecutor.execute {
                Logger.log(this, "App entered foreground - opening session")
                analyticsManager.startSession(applicationContext)
                // The foreground event is sent after the session opens, and the background event
                // before it ends, so both fall inside a session.
                analyticsManager.sendEvent("catalog.libs.analytics.AppEnteredForeground")
            }

            Lifecycle.Event.ON_STOP -> backgroundThreadExecutor.execute {
                Logger.log(this, "App entered background - closing session")
                analyticsManager.sendEvent("catalog.libs.analytics.AppEnteredBackground")
                analyticsManager.endSession(applicationContext)
            }

            else -> Unit
        }
    }
}
