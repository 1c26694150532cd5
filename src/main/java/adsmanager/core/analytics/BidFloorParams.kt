/*
 * Flattens a bid floor configuration into string key/value pairs for analytics. Only the keys for
 * the selected algorithm are included. The user-floor detail keys appear only when that feature is
 * on, so the set of keys varies from one configuration to the next. Every value is the toString()
 * of the configured field.
 */
package adsmanager.core.analytics

import adsmanager.core.configuration.BaseEcpmCalculation
import adsmanager.core.configuration.BidFloorAlgorithm
import adsmanager.core.configuration.BidFloorConfig

/**
 * When omitted, the resolved calculation equals the configured one. Callers can pass a different
 * value, and that value is what gets reported under bid_floor_base_ecpm_calculation.
 */
data class BidFloorParams(
    val bidFloorConfig: BidFloorConfig,
    val resolvedBaseEcpmCalculation: BaseEcpmCalculation = bidFloorConfig.baseEcpmCalculation,
) {

    /**
     * buildMap keeps insertion order, so iteration follows the order of the put calls below.
     */
    fun analyticsParams(): Map<String, String> = buildMap {
        // Core configuration
        put("bid_floor_enabled", bidFloorConfig.enabled.toString())
        put("bid_floor_algorithm", bidFloorConfig.algorithm.toString())
        put("bid_floor_base_ecpm_calculation", resolvedBaseEcpmCalculation.toString())

        // Algorithm specific params
        when (bidFloorConfig.algorithm) {
            BidFloorAlgorithm.DYNAMIC -> {
                put("bid_floor_dynamic_gain", bidFloorConfig.dynamicBidFloorConfig.gain.toString())
                put("bid_floor_dynamic_decay", bidFloorConfig.dynamicBidFloorConfig.decay.toString())
                put(
                    "bid_floor_dynamic_max_retries",
                    bidFloorConfig.dynamicBidFloorConfig.maxRetries.toString(),
                )
            }

            BidFloorAlgorithm.CORRIDORS -> {
                put(
                    "bid_floor_corridor_optimize_enabled",
                    bidFloorConfig.corridorsBidFloorConfig.optimizeStartIndex.toString(),
                )
                // If the current segment has no corridor entry, the empty list is used and the
                // value renders as "[]".
                val corridor =
                    bidFloorConfig.corridorsBidFloorConfig.corridors
                        .get(bidFloorConfig.corridorsBidFloorConfig.segment)
                        ?: emptyList()
                put("bid_floor_corridor_values", corridor.toString())
            }
        }

        // General settings
        put("bid_floor_allow_zero", bidFloorConfig.allowZeroBidFloor.toString())

        // Static fallback params
        val fallbackConfig = bidFloorConfig.defaultBaseEcpmConfig
        put("bid_floor_static_fallback_enabled", fallbackConfig.staticEcpmFallbackConfig.enabled.toString())
        put("bid_floor_default_previous_session_fallback", fallbackConfig.previousSessionFallback.toString())

        // ECPM User Floor params
        val ecpmUserFloor = bidFloorConfig.ecpmUserFloorConfig
        put("bid_floor_ecpm_user_floor_enabled", ecpmUserFloor.enabled.toString())
        // When disabled, only the enabled=false key is written for this feature.
        if (ecpmUserFloor.enabled) {
            put("bid_floor_ecpm_user_floor_percentile", ecpmUserFloor.percentile.toString())
            put("bid_floor_ecpm_user_floor_min_show_percentage", ecpmUserFloor.minShowPercentage.toString())
            put("bid_floor_ecpm_user_floor_min_history", ecpmUserFloor.minHistory.toString())
            put("bid_floor_ecpm_user_floor_list_size", ecpmUserFloor.listSize.toString())
        }
    }
}
