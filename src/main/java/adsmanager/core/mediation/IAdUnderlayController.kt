package adsmanager.core.mediation

import android.content.Context

/**
 * Controls the ad-underlay fallback.
 */
interface IAdUnderlayController {
    /**
     * Opens the underlay; [onSkipAnimEnded] runs once it is up, [onSkipClicked] (optional) on a skip tap.
     */
    fun open(context: Context, secondsToSkip: Int, onSkipAnimEnded: () -> Unit, onSkipClicked: (() -> Unit)? = null)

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
