package adsmanager.core.internal

import kotlin.math.floor
import kotlin.math.min

/**
 * Pure – derives the user's eCPM floor.
 *
 * The floor is `userValueAt(percentile, history) × floorPercent/100` from the per-user eCPM
 * history — but ONLY once the history holds ≥ [minimumSampleCount] values. Below that the
 * feature is inactive and null is returned.
 */
internal object EcpmUserFloorComputer {

    /**
     * The user floor, or null when the feature is inactive for this call
     * (non-positive percentile / not enough samples).
     */
    fun computeFloor(
        history: List<Double>,
        percentile: Double,
        minimumSampleCount: Int,
        floorPercent: Int,
    ): Double? {
        if (percentile <= 0.0) return null
        if (history.size < minimumSampleCount) return null
        // Example: a value of 4.6 with floorPercent 80 gives 3.68.
        return userValueAt(percentile, history) * (floorPercent / 100.0)
    }

    /**
     * The eCPM value the user has historically reached at [percentile] (0..1) — linear
     * interpolation over the ascending-sorted history. Returns 0.0 for an empty history.
     */
    fun userValueAt(percentile: Double, history: List<Double>): Double {
        val sorted = history.sorted()
        val last = sorted.lastOrNull() ?: return 0.0
        if (sorted.size == 1) return last
        // Example: history [1,2,3,4,5] at percentile 0.9 gives rank 3.6, lo 3, hi 4, frac 0.6, so
        // the result is 4 + 0.6×(5−4) = 4.6.
        val rank = percentile * (sorted.size - 1)
        val lo = floor(rank).toInt()
        // The clamp lets percentile 1.0 read the last element instead of going past the end.
        val hi = min(lo + 1, sorted.size - 1)
        val frac = rank - lo
        return sorted[lo] + frac * (sorted[hi] - sorted[lo])
    }
}
