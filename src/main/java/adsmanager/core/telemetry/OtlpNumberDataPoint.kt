/*
 * Serializable data point: an attribute list plus start time, time and integer value, each stored
 * as a string.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class OtlpNumberDataPoint(
    val attributes: List<OtlpAttribute>,
    val startTimeUnixNano: String,
    val timeUnixNano: String,
    val asInt: String
)
