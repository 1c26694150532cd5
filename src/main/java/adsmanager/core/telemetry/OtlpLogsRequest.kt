package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpLogsRequest(
    val resourceLogs: List<OtlpResourceLogs>,
)
