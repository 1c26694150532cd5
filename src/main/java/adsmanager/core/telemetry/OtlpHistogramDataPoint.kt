/*
 * One serializable OTLP histogram point; counts and nanosecond timestamps are held as strings,
 * while the sum and bucket bounds are doubles.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class OtlpHistogramDataPoint(
    val attributes: List<OtlpAttribute>,
    val startTimeUnixNano: String,
    val timeUnixNano: String,
    val count: String,
    val sum: Double,
    val bucketCounts: List<String>,
    val explicitBounds: List<Double>,
)
