/*
 * Describes the settings for one full-screen placement: eligibility, impression pacing and daily
 * caps, triggers on return from background, swap and back-to-back settings, and force-close rules.
 * Two default methods parse the blocked network names and decide whether force close applies.
 */
package adsmanager.core.configuration

/**
 * Interface for full-screen placement configuration
 */
interface IFullScreenPlacementConfig {
    val enabled: Boolean
    val enabledForPayingUser: Boolean
    val enabledOnFirstSession: Boolean
    val minIntervalBetweenImpressions: Int
    val enableTimerBetweenImpressions: Boolean
    val shouldResetImpressionTimer: Boolean
    val triggerWhenBackFromBackground: Boolean
    val minTimeOnBackground: Int
    val maxImpressionsPerDayEnabled: Boolean
    val maxImpressionsPerDay: Int
    val adTypeSwapConfig: AdSwapConfig
    val delayToShowAd: Int
    val forceCloseEnabled: Boolean
    val forceCloseDelaySeconds: Int
    val forceCloseBlockedAdNetworkNames: List<String>
    val backToBackConfig: BackToBackConfig

    /**
     * Names that parse to UNKNOWN are dropped, so unrecognised entries do not end up in the list.
     */
    fun forceCloseBlockedAdNetworks(): List<adsmanager.core.api.AdNetwork> {
        return forceCloseBlockedAdNetworkNames
            .map { adsmanager.core.api.AdNetwork.fromString(it) }
            .filter { it != adsmanager.core.api.AdNetwork.UNKNOWN }
    }

    /**
     * Needs the flag on and the network absent from the list, which is parsed again on each call;
     * UNKNOWN is never in that list.
     */
    fun isForceCloseAllowed(adNetwork: adsmanager.core.api.AdNetwork): Boolean {
        return forceCloseEnabled && !forceCloseBlockedAdNetworks().contains(adNetwork)
    }
}
