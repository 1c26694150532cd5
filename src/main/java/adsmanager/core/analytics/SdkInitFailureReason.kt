package adsmanager.core.analytics

/**
 * Reason code for an SDK initialization failure. Passed as the `reason` parameter
 * of `initializationFail`.
 */
enum class SdkInitFailureReason(val value: String) {
    /**
     * Each value string is set apart from the constant name, so renaming a constant keeps the
     * reported codes.
     */
    INVALID_PLAYER_ID("invalid_player_id"),
    NO_CONFIG_NO_CACHE("no_config_no_cache"),
    CONFIG_DECODE_ERROR("config_decode_error"),
    CONFIG_NOT_FOUND("config_not_found"),
    MEDIATION_INIT_FAILED("mediation_init_failed"),
    CONFIG_FETCH_ATTEMPT_FAILED("config_fetch_attempt_failed"),
}
