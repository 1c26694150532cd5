/*
 * Identifies a metric series by name and tag list, serialized under short field names; because
 * lists compare in order, tag order is part of the key's identity.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TelemetrySeriesKey(
    @SerialName("m") val metric: String,
    @SerialName("t") val tags: List<TelemetryTag>,
) {
    companion object {
        /**
         * Builds a key that carries exactly one tag.
         */
        fun of(metric: String, key: String, value: String): TelemetrySeriesKey {
            return TelemetrySeriesKey(metric, listOf(TelemetryTag(key, value)))
        }
    }
}
