package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Configuration for impression trigger callback wait behavior.
 */
@Serializable
data class ImpressionTriggerConfig(
    // Whether to take the ecpm value from the revenue callback
    val useRevenueCallback: Boolean = true,
    val displayFallbackEnabled: Boolean = false,
    val displayFallbackTimeoutMs: Long = 200L
)
