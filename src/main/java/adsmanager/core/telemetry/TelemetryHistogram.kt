/*
 * Records durations into an immutable histogram: record and plus return new copies rather than
 * changing this one. EMPTY holds BOUNDS_MS.size + 1 zeroed buckets, and the last bucket catches
 * every value above 60_000.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cumulative fixed-bucket histogram.
 */
@Serializable
data class TelemetryHistogram(
    @SerialName("c") val count: Long,
    @SerialName("s") val sum: Long,
    @SerialName("b") val buckets: List<Long>,
) {
    fun record(value: Long): TelemetryHistogram {
        val index = bucketFor(value)
        return copy(
            count = count + 1,
            sum = sum + value,
            buckets = buckets.mapIndexed { i, n -> if (i == index) n + 1 else n },
        )
    }

    /**
     * The result keeps this histogram's bucket count, and a bucket missing on either side counts
     * as 0.
     */
    operator fun plus(other: TelemetryHistogram): TelemetryHistogram = copy(
        count = count + other.count,
        sum = sum + other.sum,
        buckets = List(buckets.size) { i -> (buckets.getOrElse(i) { 0L }) + (other.buckets.getOrElse(i) { 0L }) },
    )

    companion object {
        val BOUNDS_MS: List<Long> = listOf(250, 500, 1_000, 2_000, 3_000, 5_000, 10_000, 30_000, 60_000)

        val EMPTY: TelemetryHistogram = TelemetryHistogram(0, 0, List(BOUNDS_MS.size + 1) { 0L })

        // Bounds are inclusive upper limits, so 250 lands in bucket 0, 251 in bucket 1, and 60_001
        // in the overflow bucket 9.
        fun bucketFor(value: Long): Int {
            for ((i, bound) in BOUNDS_MS.withIndex()) {
                if (value <= bound) return i
            }
            return BOUNDS_MS.size
        }
    }
}
