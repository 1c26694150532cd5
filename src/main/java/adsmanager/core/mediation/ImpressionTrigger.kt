package adsmanager.core.mediation

import adsmanager.core.configuration.ImpressionTriggerConfig
import adsmanager.core.internal.DelayedHandle
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks whether the impression of the current served ad has been claimed,
 * with an optional display-fallback deadline.
 *
 * Mode-switchable via [ImpressionTriggerConfig.useRevenueCallback]; the
 * display fallback only applies when the revenue callback is in use and
 * [ImpressionTriggerConfig.displayFallbackEnabled] is set.
 */
internal class ImpressionTrigger(
    private val config: ImpressionTriggerConfig,
    private val delayedRunner: DelayedRunner = MainThreadDelayedRunner,
) {
    /** See [reset]: each new served ad gets fresh claim/deadline state. */
    private val reported = AtomicBoolean(false)
    private var deadline: DelayedHandle? = null

    val usesRevenueCallback: Boolean get() = config.useRevenueCallback

    val usesDisplayFallback: Boolean
        get() = config.useRevenueCallback && config.displayFallbackEnabled

    /** Clears the claim state and cancels any pending deadline. */
    fun reset() {
        reported.set(false)
        cancelDeadline()
    }

    /** True exactly once until the next [reset]; cancels the deadline on success. */
    fun claim(): Boolean {
        // Only one caller can flip the flag, even across threads; all later calls return false
        // until reset.
        if (!reported.compareAndSet(false, true)) return false
        cancelDeadline()
        return true
    }

    /** Arms the display-fallback deadline. No-op when the fallback is off. */
    fun armDeadline(action: () -> Unit) {
        // Cancels first, so at most one deadline is pending and re-arming replaces it.
        cancelDeadline()
        // Returns after cancelling, so no earlier deadline outlives a disabled fallback.
        if (!usesDisplayFallback) return
        deadline = delayedRunner.schedule(config.displayFallbackTimeoutMs, action)
    }

    /** Cancels the pending deadline, if any. */
    fun cancelDeadline() {
        deadline?.cancel()
        deadline = null
    }
}
