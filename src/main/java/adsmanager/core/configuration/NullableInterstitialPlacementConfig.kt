/*
 * Holds a per-placement interstitial override in which any setting may be left unset, and resolves
 * it against a global InterstitialPlacementConfig to produce a complete config. Input is decoded
 * with kotlinx.serialization, so keys absent from the input keep their null defaults. toConfig
 * then goes through every field: it keeps the override's value when that value is non-null and
 * otherwise takes the global one. No state is shared between calls, and each call builds a new
 * config from its two inputs.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, which means the setting is not given for this placement. All
 * properties except enableFallbackToRewarded override INullableFullScreenPlacementConfig;
 * enableFallbackToRewarded is declared only on this class. adTypeSwapConfig and backToBackConfig
 * are each handled as one value. Setting either of them here replaces the whole global object, and
 * its inner fields are not merged with the global ones.
 */
@Serializable
data class NullableInterstitialPlacementConfig(
        override val enabled: Boolean? = null,
        override val maxImpressionsPerDay: Int? = null,
        override val maxImpressionsPerDayEnabled: Boolean? = null,
        override val enabledOnFirstSession: Boolean? = null,
        override val enabledForPayingUser: Boolean? = null,
        override val triggerWhenBackFromBackground: Boolean? = null,
        override val minTimeOnBackground: Int? = null,
        override val minIntervalBetweenImpressions: Int? = null,
        override val shouldResetImpressionTimer: Boolean? = null,
        override val enableTimerBetweenImpressions: Boolean? = null,
        override val adTypeSwapConfig: AdSwapConfig? = null,
        override val backToBackConfig: BackToBackConfig? = null,
        val enableFallbackToRewarded: Boolean? = null,
        override val delayToShowAd: Int? = null,
        override val forceCloseEnabled: Boolean? = null,
        override val forceCloseDelaySeconds: Int? = null,
        override val forceCloseBlockedAdNetworkNames: List<String>? = null,
) : INullableFullScreenPlacementConfig {

    /**
     * Each field is resolved with the elvis operator, so only null falls back to the global value,
     * while false, 0 and an empty list count as real overrides. For example, with a global
     * maxImpressionsPerDay of 5, an override of 3 gives 3 and a null gives 5. Likewise enabled =
     * false wins over a global true, and an empty forceCloseBlockedAdNetworkNames clears the
     * global list instead of inheriting it. Neither input is modified. Any new property added to
     * this class must also be mapped here, or its global value is never consulted.
     */
    fun toConfig(
            globalInterstitialPlacementConfig: InterstitialPlacementConfig
    ): InterstitialPlacementConfig =
            InterstitialPlacementConfig(
                    enabled = enabled ?: globalInterstitialPlacementConfig.enabled,
                    maxImpressionsPerDay =
                            maxImpressionsPerDay
                                    ?: globalInterstitialPlacementConfig.maxImpressionsPerDay,
                    maxImpressionsPerDayEnabled =
                            maxImpressionsPerDayEnabled
                                    ?: globalInterstitialPlacementConfig
                                            .maxImpressionsPerDayEnabled,
                    enabledOnFirstSession =
                            enabledOnFirstSession
                                    ?: globalInterstitialPlacementConfig.enabledOnFirstSession,
                    enabledForPayingUser =
                            enabledForPayingUser
                                    ?: globalInterstitialPlacementConfig.enabledForPayingUser,
                    triggerWhenBackFromBackground =
                            triggerWhenBackFromBackground
                                    ?: globalInterstitialPlacementConfig
                                            .triggerWhenBackFromBackground,
                    minTimeOnBackground =
                            minTimeOnBackground
                                    ?: globalInterstitialPlacementConfig.minTimeOnBackground,
                    minIntervalBetweenImpressions =
                            minIntervalBetweenImpressions
                                    ?: globalInterstitialPlacementConfig
                                            .minIntervalBetweenImpressions,
                    shouldResetImpressionTimer =
                            shouldResetImpressionTimer
                                    ?: globalInterstitialPlacementConfig.shouldResetImpressionTimer,
                    enableTimerBetweenImpressions =
                            enableTimerBetweenImpressions
                                    ?: globalInterstitialPlacementConfig
                                            .enableTimerBetweenImpressions,
                    adTypeSwapConfig =
                            adTypeSwapConfig
                                    ?: globalInterstitialPlacementConfig.adTypeSwapConfig,
                    backToBackConfig =
                            backToBackConfig
                                    ?: globalInterstitialPlacementConfig.backToBackConfig,
                    enableFallbackToRewarded =
                            enableFallbackToRewarded
                                    ?: globalInterstitialPlacementConfig
                                            .enableFallbackToRewarded,
                    delayToShowAd =
                            delayToShowAd
                                    ?: globalInterstitialPlacementConfig.delayToShowAd,
                    forceCloseEnabled =
                            forceCloseEnabled
                                    ?: globalInterstitialPlacementConfig.forceCloseEnabled,
                    forceCloseDelaySeconds =
                            forceCloseDelaySeconds
                                    ?: globalInterstitialPlacementConfig.forceCloseDelaySeconds,
                    forceCloseBlockedAdNetworkNames =
                            forceCloseBlockedAdNetworkNames
                                    ?: globalInterstitialPlacementConfig
                                            .forceCloseBlockedAdNetworkNames,
            )
}
