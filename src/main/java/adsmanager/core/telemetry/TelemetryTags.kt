/*
 * Normalizes raw strings into telemetry tag values and holds the sets of values some tags accept.
 * The value function trims, lowercases and replaces each disallowed character with an underscore.
 * Results that are empty, longer than the limit, or outside a supplied allowed set all become the
 * unknown marker.
 */
package adsmanager.core.telemetry

import adsmanager.core.analytics.SdkInitFailureReason

internal object TelemetryTags {
    private const val MAX_KEY_PLUS_VALUE = 200

    const val UNKNOWN = "unknown"
    const val NO_FAILURE = "none"

    val ENVIRONMENTS = setOf("production", "staging", "development")
    val PLATFORMS = setOf("android", "ios")
    val AD_TYPES = setOf("interstitial", "rewardedvideo", "banner")
    val INIT_FAILURE_REASONS = setOf(
        NO_FAILURE,
        SdkInitFailureReason.INVALID_PLAYER_ID.value,
        SdkInitFailureReason.NO_CONFIG_NO_CACHE.value,
        SdkInitFailureReason.CONFIG_DECODE_ERROR.value,
        SdkInitFailureReason.CONFIG_NOT_FOUND.value,
        SdkInitFailureReason.MEDIATION_INIT_FAILED.value,
    )

    fun value(raw: String, allowedValues: Set<String>? = null): String {
        val normalized = raw.trim()
            .lowercase()
            .replace(Regex("[^a-z0-9_./-]"), "_")
        // For example, " Rewarded Video " becomes "rewarded_video", which is not in AD_TYPES and
        // so yields unknown.
        if (normalized.isEmpty() || normalized.length > MAX_KEY_PLUS_VALUE) return UNKNOWN
        if (allowedValues != null && normalized !in allowedValues) return UNKNOWN
        return normalized
    }
}
