/*
 * Serializable metric record holding a name plus an optional unit, sum or histogram, each
 * defaulting to null.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class OtlpMetric(
    val name: String,
    val unit: String? = null,
    val sum: OtlpSum? = null,
    val histogram: OtlpHistogram? = null
)
