/*
 * Serializable wrapper whose single property is a list of OtlpLogRecord entries.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpScopeLogs(
    val logRecords: List<OtlpLogRecord>,
)
