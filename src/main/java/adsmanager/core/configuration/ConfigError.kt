/*
 * Errors from loading configuration form one sealed Exception hierarchy, so callers can match each
 * case exhaustively; the decoding and network cases keep the underlying cause.
 */
package adsmanager.core.configuration

sealed class ConfigError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class NotFound(val cmError: String) : ConfigError("Configuration not found: $cmError")
    class ApiResponseError(message: String) : ConfigError("API response error: $message")
    class DecodingError(cause: Throwable) : ConfigError("Decoding error", cause)
    class NetworkError(cause: Throwable) : ConfigError("Network error", cause)
    object NoData : ConfigError("No data received")
}
