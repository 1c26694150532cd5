/*
 * Serializable data holder that pairs one OtlpResource with its list of OtlpScopeLogs.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpResourceLogs(
    val resource: OtlpResource,
    val scopeLogs: List<OtlpScopeLogs>,
)
