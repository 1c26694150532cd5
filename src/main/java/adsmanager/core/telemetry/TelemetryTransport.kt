package adsmanager.core.telemetry

/** Sends OTLP JSON to the collector. */
interface TelemetryTransport {
    fun postMetrics(collectorUrl: String, json: String): TelemetryExportResult
    fun postLogs(collectorUrl: String, json: String): TelemetryExportResult
}
