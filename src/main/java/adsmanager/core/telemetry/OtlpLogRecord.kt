package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpLogRecord(
    val timeUnixNano: String,
    val observedTimeUnixNano: String,
    val body: OtlpAnyValue,
    val attributes: List<OtlpAttribute>,
)
