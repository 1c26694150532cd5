package adsmanager.core.mediation.aps

import adsmanager.core.configuration.ApsConfig

/**
 * Why APS is or is not bidding in this session; [value] is reported in the session analytics params.
 */
public enum class ApsSessionState(public val value: String) {
    /** APS is initialised and bidding. */
    INITIALIZED("initialized"),

    /** The config asks for APS but the APS module is not linked in this build — APS silently no-ops. */
    MODULE_MISSING("module_missing"),

    /** No registered binding matches the configured mediation. */
    BINDING_MISSING("binding_missing"),

    /** [adsmanager.core.configuration.ApsConfig.enabled] = false — the remote-config feature switch is
     *  off. It always wins over the module/binding states. */
    DISABLED("disabled"),

    /** Consent refused, so APS is never initialised. Can flip to [INITIALIZED] on a later init once
     *  consent is granted (this state is not sticky). */
    CONSENT_DENIED("consent_denied"),

    /** Loader initialization threw — permanent for the session (init runs once). */
    INIT_FAILED("init_failed"),
}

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
