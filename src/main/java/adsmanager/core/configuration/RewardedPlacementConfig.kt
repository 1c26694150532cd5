/*
 * Holds the settings for a rewarded ad placement as an immutable, serializable value that meets
 * the shared full-screen placement contract and adds two fields of its own.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * When decoded with kotlinx.serialization, any property missing from the input takes its default
 * here, so an empty object gives an enabled placement whose daily impression cap is switched off.
 */
@Serializable
data class RewardedPlacementConfig(
    override val enabled: Boolean = true,
    override val maxImpressionsPerDay: Int = 10,
    override val maxImpressionsPerDayEnabled: Boolean = false,
    override val enabledOnFirstSession: Boolean = true,
    override val enabledForPayingUser: Boolean = true,
    override val triggerWhenBackFromBackground: Boolean = false,
    override val minTimeOnBackground: Int = 120,
    override val minIntervalBetweenImpressions: Int = 10,
    override val shouldResetImpressionTimer: Boolean = true,
    override val enableTimerBetweenImpressions: Boolean = false,
    override val adTypeSwapConfig: AdSwapConfig = AdSwapConfig(
        true,
        SwapThresholdType.PERCENTAGE,
        0.0,
        0.0
    ),
    override val backToBackConfig: BackToBackConfig = BackToBackConfig(
        false,
    ),
    val enableFallbackToInterstitial: Boolean = true,
    val delayToTriggerRewardCallback: Int = 0,
    override val delayToShowAd: Int = 0,
    override val forceCloseEnabled: Boolean = false,
    override val forceCloseDelaySeconds: Int = 35,
    override val forceCloseBlockedAdNetworkNames: List<String> = emptyList(),
) : IFullScreenPlacementConfig
