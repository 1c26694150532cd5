package adsmanager.core.debug

/**
 * Snapshot of the SDK state exposed to the debug facilities.
 */
data class SdkDebugState(
    // Lifecycle
    val initialized: Boolean,
    val initializing: Boolean,
    val configSource: String,
    val degraded: Boolean,
    val showingFullScreenAd: Boolean,
    // Live data
    val playerId: String,
    val mediation: String,
    val interstitialReady: Boolean,
    val rewardedReady: Boolean,
    // Errors (forced)
    val forceConfigError: Boolean,
    val forceMediationError: Boolean,
    // Consent
    val userConsent: Boolean?
)
