/*
 * Names the states a strategy check can report: readiness, blacklist and usage failures, swap and
 * back-to-back threshold results, and fallback to the alternative type.
 */
package adsmanager.core.mediation.strategies

enum class AdStrategyState {
    PLACEMENT_AD_TYPE_NOT_READY,
    ALTERNATIVE_AD_TYPE_NOT_READY,
    AD_NET_BLACKLISTED,
    PLACEMENT_AD_USED,
    SWAP_DISABLED_FOR_PLACEMENT,
    SWAP_THRESHOLD_MET,
    SWAP_THRESHOLD_NOT_MET,
    BACK_TO_BACK_DISABLED_FOR_PLACEMENT,
    BACK_TO_BACK_THRESHOLD_MET,
    BACK_TO_BACK_THRESHOLD_NOT_MET,
    BACK_TO_BACK_NOT_ENOUGH_CACHED_ADS,
    FALLBACK_TO_ALTERNATIVE
}
