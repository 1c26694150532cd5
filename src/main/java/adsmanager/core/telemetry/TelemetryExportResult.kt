package adsmanager.core.telemetry

/**
 * Outcome of one export attempt; only Retryable is meant to be retried.
 */
sealed class TelemetryExportResult {
    /** Accepted. */
    object Delivered : TelemetryExportResult()

    /** Transient failure; may be retried. */
    object Retryable : TelemetryExportResult()

    /** Permanent failure with the response status. */
    data class Rejected(val status: Int) : TelemetryExportResult()
}
