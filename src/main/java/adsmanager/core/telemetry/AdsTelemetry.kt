package adsmanager.core.telemetry

/**
 * Fachada de telemetría del SDK.
 */
public interface AdsTelemetry {
    /**
     * Cuenta un evento con params planos.
     */
    public fun countEvent(eventName: String, params: Map<String, String>)

    /**
     * Reporte de error tipado, con la excepción de origen opcional.
     */
    public fun reportError(
        code: TelemetryErrorCode,
        message: String,
        e: Throwable? = null,
    )
}
