/*
 * Serializable settings where every field has a default: previous-session fallback
 * LAST_IMPRESSION, a previous-session multiplier of 1.0, and default static eCPM fallback
 * settings.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class DefaultBaseEcpmConfig(
    val previousSessionFallback: PreviousSessionFallback = PreviousSessionFallback.LAST_IMPRESSION,
    val previousSessionMultiplier: Double = 1.0,
    val staticEcpmFallbackConfig: StaticEcpmFallbackConfig = StaticEcpmFallbackConfig()
)
