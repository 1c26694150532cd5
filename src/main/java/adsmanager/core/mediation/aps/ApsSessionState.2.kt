package adsmanager.core.mediation.aps

import adsmanager.core.configuration.ApsConfig

internal fun ApsConfig.sessionAnalyticsParams(
    state: ApsSessionState,
): Map<String, String> = mapOf(
    "aps_state" to state.value,
    "aps_app_key_present" to appKey.isNotBlank().toString(),
    "aps_slots_configured" to configuredSlots(),
    "aps_test_mode" to testMode.toString(),
)

/**
 * Slots appear in a fixed order (banner, leader, interstitial, rewarded), and a null or blank UUID
 * leaves its slot out, e.g. "banner,rewarded".
 */
private fun ApsConfig.configuredSlots(): String = buildList {
    if (!bannerSlotUuid.isNullOrBlank()) add("banner")
    if (!leaderSlotUuid.isNullOrBlank()) add("leader")
    if (!interstitialSlotUuid.isNullOrBlank()) add("interstitial")
    if (!rewardedSlotUuid.isNullOrBlank()) add("rewarded")
}.joinToString(",")
