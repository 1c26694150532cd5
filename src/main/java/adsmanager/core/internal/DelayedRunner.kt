/*
 * Runs actions after a delay; post schedules with zero delay.
 */
package adsmanager.core.internal

interface DelayedRunner {
    fun post(action: () -> Unit) {
        schedule(0, action)
    }

    fun schedule(delayMs: Long, action: () -> Unit): DelayedHandle
}
