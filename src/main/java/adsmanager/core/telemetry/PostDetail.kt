package adsmanager.core.telemetry

// Sends a detail log payload to the configured collector.
internal
/**
 * Returns whatever postLogs returns, so the caller handles any failure.
 */
suspend fun postDetail(payload: String, telemetry: OtlpAdsTelemetry) =
    telemetry.transport.postLogs(telemetry.config.collectorUrl, payload)
