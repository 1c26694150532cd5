/*
 * Accumulates total play time across sessions and persists it in private shared preferences. Each
 * start reloads the stored total and marks the session start. Stopping adds the elapsed time and
 * saves the total, and a second stop without a start is ignored.
 */
package com.localytics.android

import android.content.Context
import android.content.SharedPreferences

class TopazTotalTimePlayedTracker(context: Context) {
    private var totalTimePlayedMS: Long = 0
    private var startSessionMS: Long = 0
    /**
     * Starts true because construction already marks a session start, so stopTimer works without a
     * prior startTimer.
     */
    private var isPlaying = true

    private val preferences: SharedPreferences = context.getSharedPreferences(
        "TopazTotalTimePlayedTracker",
        Context.MODE_PRIVATE
    )

    init {
        updateStartSessionDate()
    }

    fun startTimer() {
        updateStartSessionDate()
        isPlaying = true
    }

    fun stopTimer() {
        if (!isPlaying) return
        updateTotalTimePlayed()
        isPlaying = false
    }

    @Synchronized
    private fun updateStartSessionDate() {
        startSessionMS = currentTimeInMillis
        load()
    }

    @Synchronized
    private fun updateTotalTimePlayed() {
        totalTimePlayedMS += currentSessionLength()
        save()
    }

    private fun currentSessionLength(): Long = currentTimeInMillis - startSessionMS

    private fun load() {
        totalTimePlayedMS = preferences.getLong(TOTAL_TIMED_PLAYED_KEY, 0)
    }

    private fun save() {
        val editor = preferences.edit()
        editor.putLong(TOTAL_TIMED_PLAYED_KEY, totalTimePlayedMS)
        // apply queues the disk write in the background instead of blocking the caller.
        editor.apply()
    }

    companion object {
        private const val TOTAL_TIMED_PLAYED_KEY = "TOTAL_TIMED_PLAYED_KEY"

        val currentTimeInMillis: Long
            get() = System.currentTimeMillis()
    }
}
