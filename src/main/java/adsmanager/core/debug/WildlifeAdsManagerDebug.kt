/*
 * Debug-only extension functions on WildlifeAdsManager that read state from its mediation layer,
 * placement manager, config controller and bid floor calculator. They also mutate consent and
 * config state for testing. Most readers check initialized first and return an empty list, null or
 * a "—" placeholder before init, so a debug screen can poll them early. debugSnapshot gathers
 * these flags into one SdkDebugState, gating the two ready flags on initialized.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.PlacementState
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.BidFloorDebugSnapshot
import adsmanager.core.internal.LoadTimelineRecorder
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.AdUnitLoadStateSnapshot
import adsmanager.core.mediation.WildAdInfo

/**
 * Debug-only telemetry collectors, mutators, and the [SdkDebugState] aggregator
 * for inspecting the ads SDK state.
 */

fun WildlifeAdsManager.getWildAdInfoForAd(adUnitId: String, adType: AdType): WildAdInfo? {
    return mediation.getSpecificAdInfo(adUnitId, adType)
}

@Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
fun WildlifeAdsManager.debugLoadAdUnit(adUnitId: String, adType: AdType) {
    // Only rewarded and interstitial types start a load; any other AdType returns without doing
    // anything.
    when (adType) {
        AdType.REWARDED -> mediation.loadRewardedAdUnit(adUnitId)
        AdType.INTERSTITIAL -> mediation.loadInterstitialAdUnit(adUnitId)
        else -> Unit
    }
}

suspend fun WildlifeAdsManager.refreshConfigFromManager(): WildAdsConfig? {
    // Suspends, so it must be called from a coroutine; a null config from the controller is passed
    // straight through.
    return configController.fetchFreshConfig()
}

/** Empty when SDK not initialized. */
fun WildlifeAdsManager.getAllPlacementStates(): List<PlacementState> {
    if (!initialized) return emptyList()
    // A null list from the placement manager is also turned into an empty list.
    return placementManager.getAllPlacementStates().orEmpty()
}

fun WildlifeAdsManager.getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> {
    if (!initialized) return emptyList()
    return mediation.getLoadStateSnapshots()
}

fun WildlifeAdsManager.getLoadBehavior(): String {
    // "—" is the same placeholder that debugSnapshot uses for an unknown mediation.
    if (!initialized) return "—"
    return mediation.getLoadBehavior()
}

fun WildlifeAdsManager.getMediationLabel(): String {
    if (!initialized) return "—"
    return mediation.getMediationId().toString()
}

fun WildlifeAdsManager.getBidFloorDebugSnapshot(): BidFloorDebugSnapshot? {
    if (!initialized) return null
    return bidFloorCalculator.getDebugSnapshot()
}

fun WildlifeAdsManager.getLoadTimeline(): List<LoadTimelineRecorder.Entry> {
    if (!initialized) return emptyList()
    return mediation.getLoadTimeline()
}

// ── Developer Mode debug helpers ─────────────────────────────────

fun WildlifeAdsManager.debugSnapshot(): SdkDebugState = SdkDebugState(
    initialized = initialized,
    initializing = isInitializing.get(),
    configSource = configController.currentSource.value,
    degraded = configController.isDegraded,
    showingFullScreenAd = mediation.isShowingFullScreenAd(),
    playerId = configController.playerId,
    mediation = adsConfig?.mediation?.toString() ?: "—",
    interstitialReady = initialized && mediation.isInterstitialAdReady(),
    rewardedReady = initialized && mediation.isRewardedAdCached(),
    forceConfigError = SdkDebugHooks.forceConfigError,
    forceMediationError = SdkDebugHooks.forceMediationError,
    userConsent = ConsentManager.getUserConsent()
)

fun WildlifeAdsManager.debugClearUserConsent() {
    // Consent is cleared before mediation is notified, so onConsentChanged sees the cleared state.
    adsmanager.core.internal.utils.ConsentManager.clear()
    mediation.onConsentChanged()
}

fun WildlifeAdsManager.debugForceDegraded() {
    // Together with debugTriggerRecovery, this lets a tester drive the config controller into
    // degraded mode and back out.
    configController.enterDegradedStateForDebug()
}

fun WildlifeAdsManager.debugTriggerRecovery() {
    configController.maybeRecover()
}
