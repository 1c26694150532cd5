/*
 * Stateless singleton that drops every counted event and error report, for use wherever an
 * AdsTelemetry is needed.
 */
package adsmanager.core.telemetry

/**
 * Implementación vacía de [AdsTelemetry].
 */
public object NoOpAdsTelemetry : AdsTelemetry {
    override fun countEvent(eventName: String, params: Map<String, String>) {
    }

    override fun reportError(
        code: TelemetryErrorCode,
        message: String,
        e: Throwable?,
    ) {
    }
}
