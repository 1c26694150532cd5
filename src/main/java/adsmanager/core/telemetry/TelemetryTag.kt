package adsmanager.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Key-value tag.
 */
@Serializable
data class TelemetryTag(
    @SerialName("k") val key: String,
    @SerialName("v") val value: String,
)
