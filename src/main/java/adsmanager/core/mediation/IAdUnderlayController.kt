package adsmanager.core.mediation

import android.content.Context

/**
 * Controls the ad-underlay fallback.
 */
interface IAdUnderlayController {
    /**
     * Opens the underlay fallback. [onClosed] is optional.
     */
    fun open(context: Context, slot: Int, onOpened: () -> Unit, onClosed: (() -> Unit)? = null)

    fun close()

    /** Cancels pending fallbacks. */
    fun cancelFallbacks()

    /**
     * Schedules a fallback; cancelFallbacks drops any still pending.
     */
    fun scheduleSecondAdStartFallback()

    fun scheduleFirstAdEndFallback()

    fun startCountdown()
}
