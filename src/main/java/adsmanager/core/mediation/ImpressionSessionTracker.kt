package adsmanager.core.mediation

import adsmanager.core.api.AdType
import adsmanager.core.internal.Clock
import adsmanager.core.internal.SystemClock
import adsmanager.core.mediation.strategies.AdStrategy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Process-shared, lifecycle-driven tracker of impressions and foreground time.
 *
 * It answers "how many milliseconds have passed since the last impression?",
 * counting ONLY the time the app is **in foreground**. Backgrounded time does
 * not advance the counter.
 *
 * Foreground time is measured with a single injectable [clock].
 */
object ImpressionSessionTracker : DefaultLifecycleObserver {
    /** Source of "now" for the foreground stopwatch. */
    internal var clock: Clock = SystemClock

    /** Total milliseconds accumulated across completed foreground spans. */
    private var foregroundAccumulatedMs: Long = 0L

    /** Start marker of the current foreground span, or `null` while backgrounded. */
    private var foregroundStart: Long? = null

    /** Foreground-accumulated duration at the moment of the last impression. */
    private var lastImpressionForegroundMs: Long? = null

    /** Timestamp of the last impression. */
    var lastImpressionTimestamp: Long? = null
        private set

    /** Format of the last impression. */
    var lastImpressionAdType: AdType? = null
        private set

    /** Strategy of the last impression. */
    var lastImpressionStrategy: AdStrategy? = null
        private set

    /** Count of banner impressions since the last [reset]. */
    var bannerImpressionCount: Int = 0
        private set

    override fun onCreate(owner: LifecycleOwner) = Unit

    override fun onStart(owner: LifecycleOwner) {
        // Repeated onStart without an onStop keeps the open span, so its time so far is not lost.
        if (foregroundStart == null) foregroundStart = clock.nowMs()
    }

    override fun onResume(owner: LifecycleOwner) = Unit

    override fun onPause(owner: LifecycleOwner) = Unit

    override fun onStop(owner: LifecycleOwner) {
        // An onStop with no open span adds nothing.
        val start = foregroundStart ?: return
        // A span started at 1000 and stopped at 4000 adds 3000.
        foregroundAccumulatedMs += clock.nowMs() - start
        foregroundStart = null
    }

    override fun onDestroy(owner: LifecycleOwner) = Unit

    /** Current foreground-accumulated milliseconds, including an open span. */
    private fun currentForegroundMs(): Long {
        // An open span counts up to now but stays open.
        val inFlight = foregroundStart?.let { clock.nowMs() - it } ?: 0L
        return foregroundAccumulatedMs + inFlight
    }

    /**
     * Foreground milliseconds elapsed since the last impression, or `null`
     * if none has been recorded.
     */
    fun inAppMillisecondsSinceLastImpression(): Long? =
        lastImpressionForegroundMs?.let { currentForegroundMs() - it }

    /** Records an impression at the current foreground instant. */
    fun recordImpression(timestamp: Long, adType: AdType, strategy: AdStrategy) {
        // Stores foreground time, not wall time. An impression at 5000 foreground ms followed by
        // 2000 foreground ms reads as 2000, however long the app spent in background.
        lastImpressionForegroundMs = currentForegroundMs()
        lastImpressionTimestamp = timestamp
        lastImpressionAdType = adType
        lastImpressionStrategy = strategy
    }

    /** Counts one banner impression. */
    fun recordBannerImpression() {
        // Only reset clears this count; recordImpression leaves it alone.
        bannerImpressionCount++
    }

    /** Clears all tracked state. */
    fun reset() {
        foregroundAccumulatedMs = 0L
        // An open span restarts at now, so foreground time keeps counting after the reset.
        foregroundStart = foregroundStart?.let { clock.nowMs() }
        lastImpressionForegroundMs = null
        lastImpressionTimestamp = null
        lastImpressionAdType = null
        lastImpressionStrategy = null
        bannerImpressionCount = 0
    }
}
