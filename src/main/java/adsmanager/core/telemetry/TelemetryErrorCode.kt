package adsmanager.core.telemetry

/**
 * Error codes for the init failure / fallback points. The `source` names the boundary the
 * occurrence was caught at.
 */
enum class TelemetryErrorCode(val source: String) {
    INVALID_PLAYER_ID_INIT("init"),
    /**
     * Shares the "init" source with INVALID_PLAYER_ID_INIT, so only the constant name tells the
     * two apart.
     */
    INVALID_PLAYER_ID_UPDATE("init"),
    CONFIG_DECODE_FAILED("config"),
    CONFIG_API_RESPONSE_ERROR("config"),
    WEBVIEW_PRELOAD_FAILED("mediation"),
    MAX_CONFIG_MISSING("mediation"),
    LEVELPLAY_CONFIG_MISSING("mediation"),
    X3M_CONFIG_MISSING("mediation"),
    APS_INIT_FAILED("mediation"),
}
