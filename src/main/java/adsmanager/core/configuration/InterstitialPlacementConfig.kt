/*
 * Holds the settings for interstitial ad placements as an immutable, serializable data class that
 * implements IFullScreenPlacementConfig. Every property has a default, and all but
 * enableFallbackToRewarded override members of that interface.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization fills in any key missing from the
 * decoded input with these values, so even an empty object decodes.
 */
@Serializable
data class InterstitialPlacementConfig(
    override val enabled: Boolean = true,

    override val maxImpressionsPerDay: Int = 10,
    override val maxImpressionsPerDayEnabled: Boolean = false,

    override val enabledOnFirstSession: Boolean = true,
    override val enabledForPayingUser: Boolean = false,
    override val triggerWhenBackFromBackground: Boolean = false,
    override val minTimeOnBackground: Int = 120,
    override val minIntervalBetweenImpressions: Int = 10,
    override val shouldResetImpressionTimer: Boolean = true,
    override val enableTimerBetweenImpressions: Boolean = false,
    override val adTypeSwapConfig: AdSwapConfig = AdSwapConfig(enabled = false),
    override val backToBackConfig: BackToBackConfig = BackToBackConfig(false),
    val enableFallbackToRewarded: Boolean = true,

    override val delayToShowAd: Int = 0,
    override val forceCloseEnabled: Boolean = false,
    override val forceCloseDelaySeconds: Int = 35,
    override val forceCloseBlockedAdNetworkNames: List<String> = emptyList(),
) : IFullScreenPlacementConfig
