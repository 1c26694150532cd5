package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Configuration for eCPM User Floor module.
 *
 * Example JSON:
 * ```json
 * {
 *   "enabled": true,
 *   "percentile": 25,
 *   "listSize": 30,
 *   "minHistory": 5,
 *   "minShowPercentage": 10
 * }
 * ```
 */
@Serializable
data class EcpmUserFloorConfig(
    /**
     * Enable or disable the entire module.
     */
    val enabled: Boolean = false,

    /**
     * Percentile (0-100) of the recorded eCPMs to use as reference.
     */
    val percentile: Int = 0,

    /**
     * Maximum number of eCPM values to keep per ad unit.
     */
    val listSize: Int = 30,

    /**
     * Minimum number of samples required before the module can filter.
     */
    val minHistory: Int = 5,

    /**
     * Minimum percentage of forwarded opportunities (0-100).
     */
    val minShowPercentage: Int = 0
)
