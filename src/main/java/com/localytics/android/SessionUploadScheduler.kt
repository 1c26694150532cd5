/*
 * Decides when to ask TopazClient to upload all events, either after a set number of tag events or
 * on a periodic timer. The timer is a runnable posted to a main-thread handler. It measures time
 * since lastUploadTimestamp, so callers report each finished upload through trackUploadEvent to
 * push the next periodic upload out and reset the event count.
 */
package com.localytics.android

import android.os.Handler
import android.os.Looper

class SessionUploadScheduler(
    eventCountThreshold: Int,
    periodicUploadInterval: Long
) {
    private var eventCountThreshold = 0
    private var periodicUploadInterval: Long = 0
    private var currentTagEventCount = 0

    /**
     * Set at construction, so the first periodic upload waits a full interval.
     */
    internal var lastUploadTimestamp: Long = currentTimeInMillis
        private set
    private var isTimerRunning = false

    private val uploadRunnableHandler = Handler(Looper.getMainLooper())

    private val uploadRunnableTask = object : Runnable {
        override fun run() {
            val interval = periodicUploadInterval()
            val elapsed = currentTimeInMillis - lastUploadTimestamp
            if (isPeriodicUploadEnabled && elapsed >= interval) {
                TopazClient.triggerAllEventsUpload()
            }
            // Waits out the rest of the interval since the last upload: with a 60 s interval and
            // 45 s elapsed it waits 15 s. Once the interval has passed the delay is not positive,
            // so a full interval is used.
            val delay = interval - elapsed
            if (isPeriodicUploadEnabled) {
                scheduleUploadRunnable(if (delay > 0) delay else interval)
            } else {
                // With the interval at zero or less the loop ends here, and startTimer can begin
                // it again later.
                synchronized(this@SessionUploadScheduler) { isTimerRunning = false }
            }
        }
    }

    init {
        this.eventCountThreshold(eventCountThreshold)
        this.periodicUploadInterval(periodicUploadInterval)
    }

    @Synchronized
    fun startTimer() {
        if (isPeriodicUploadEnabled && !isTimerRunning) {
            isTimerRunning = true
            scheduleUploadRunnable(periodicUploadInterval())
        }
    }

    @Synchronized
    fun stopTimer() {
        uploadRunnableHandler.removeCallbacks(uploadRunnableTask)
        isTimerRunning = false
        currentTagEventCount = 0
    }

    @Synchronized
    fun trackUploadEvent() {
        lastUploadTimestamp = currentTimeInMillis
        currentTagEventCount = 0
    }

    @Synchronized
    fun trackTagEvent() {
        // The count is cleared only by trackUploadEvent or stopTimer, so until then each further
        // tag at or past the threshold triggers another upload.
        currentTagEventCount++
        if (isEventCountThresholdEnabled && currentTagEventCount >= eventCountThreshold) {
            TopazClient.triggerAllEventsUpload()
        }
    }

    @Synchronized
    private fun scheduleUploadRunnable(delayMillis: Long) {
        if (isTimerRunning) {
            uploadRunnableHandler.postDelayed(uploadRunnableTask, delayMillis)
        }
    }

    fun eventCountThreshold(eventCountThreshold: Int) {
        this.eventCountThreshold = eventCountThreshold
    }

    fun periodicUploadInterval(periodicUploadInterval: Long) {
        this.periodicUploadInterval = periodicUploadInterval
    }

    /** The configured interval is in seconds; this returns it in milliseconds. */
    fun periodicUploadInterval(): Long =
        periodicUploadInterval * 1000

    private val isPeriodicUploadEnabled: Boolean
        get() = periodicUploadInterval() > 0

    private val isEventCountThresholdEnabled: Boolean
        get() = eventCountThreshold > 0

    companion object {
        @JvmStatic
        fun createInstance(eventCountThreshold: Int, periodicUploadInterval: Long): SessionUploadScheduler =
            SessionUploadScheduler(eventCountThreshold, periodicUploadInterval)

        val currentTimeInMillis: Long
            get() = System.currentTimeMillis()
    }
}
