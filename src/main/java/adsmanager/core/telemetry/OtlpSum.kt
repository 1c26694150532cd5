/*
 * Serializable sum of OtlpNumberDataPoint values; its temporality and monotonic flag fall back to
 * constructor defaults when a caller omits them.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class OtlpSum(
    val dataPoints: List<OtlpNumberDataPoint>,
    // 1 = DELTA aggregation temporality.
    val aggregationTemporality: Int = 1,
    val isMonotonic: Boolean = true,
)
