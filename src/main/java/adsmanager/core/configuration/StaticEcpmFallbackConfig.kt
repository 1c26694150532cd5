/*
 * Serializable settings for a static eCPM fallback, which is disabled by default and has no
 * regional values and a 0.0 default value.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
public data class StaticEcpmFallbackConfig(
    val enabled: Boolean = false,
    val byRegion: Map<String, Double> = emptyMap(),
    val defaultEcpm: Double = 0.0,
)
