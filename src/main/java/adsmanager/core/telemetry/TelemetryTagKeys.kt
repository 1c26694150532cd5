/*
 * Gathers the string keys for telemetry tags as compile-time constants in one place.
 */
package adsmanager.core.telemetry

internal object TelemetryTagKeys {
    const val PLACEMENT_AD_TYPE = "placement_ad_type"
    const val AD_NETWORK = "ad_network"
    const val FAILURE_REASON = "failure_reason"
    const val ERROR_CODE = "error_code"
    const val REASON = "reason"
    const val AD_TYPE = "ad_type"
}
