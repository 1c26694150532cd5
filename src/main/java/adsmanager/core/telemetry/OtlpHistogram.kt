/*
 * Groups histogram data points under one aggregation temporality, which defaults to 1.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class OtlpHistogram(
    val dataPoints: List<OtlpHistogramDataPoint>,
    val aggregationTemporality: Int = 1, // 1 = DELTA
)
