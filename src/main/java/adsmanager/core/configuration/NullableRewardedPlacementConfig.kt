/*
 * Holds per-placement overrides for rewarded ads, decoded with kotlinx.serialization, where every
 * property defaults to null so a key absent from the serialized input stays unset. Most properties
 * override members of INullableFullScreenPlacementConfig, while enableFallbackToInterstitial and
 * delayToTriggerRewardCallback are declared without override and belong to this class alone.
 * Callers decode an instance, then call toConfig with the global RewardedPlacementConfig to get a
 * complete config. The merge happens there and nowhere else, so the instance itself is never
 * mutated.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * A nullable version of [RewardedPlacementConfig].
 * Fields with `null` values take their value from the global [RewardedPlacementConfig]
 * passed to [toConfig].
 */
@Serializable
data class NullableRewardedPlacementConfig(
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
  val enableFallbackToInterstitial: Boolean? = null,
  val delayToTriggerRewardCallback: Int? = null,
  override val delayToShowAd: Int? = null,
  override val forceCloseEnabled: Boolean? = null,
  override val forceCloseDelaySeconds: Int? = null,
  override val forceCloseBlockedAdNetworkNames: List<String>? = null,
) : INullableFullScreenPlacementConfig {

  /**
   * Converts this nullable configuration into a non-nullable [RewardedPlacementConfig].
   * It takes the global rewarded configuration as a base and only overwrites fields
   * that are present in this nullable configuration.
   *
   * @param globalRewardedPlacementConfig The global [RewardedPlacementConfig] used for missing fields.
   * @return A complete [RewardedPlacementConfig] with all fields populated.
   */
  fun toConfig(globalRewardedPlacementConfig: RewardedPlacementConfig): RewardedPlacementConfig {
    // Each field is resolved on its own with the elvis operator, so only null falls back to the
    // global value. Explicit false, 0 or an empty list are kept as they are. For example, a local
    // enabled = false with a global true yields false, while a local maxImpressionsPerDay = null
    // with a global 5 yields 5. Nested values such as adTypeSwapConfig, backToBackConfig and
    // forceCloseBlockedAdNetworkNames are taken whole from one side and not merged member by
    // member, so a local empty list replaces the global list entirely.
    return RewardedPlacementConfig(
      enabled = enabled ?: globalRewardedPlacementConfig.enabled,
      maxImpressionsPerDay = maxImpressionsPerDay ?: globalRewardedPlacementConfig.maxImpressionsPerDay,
      maxImpressionsPerDayEnabled = maxImpressionsPerDayEnabled ?: globalRewardedPlacementConfig.maxImpressionsPerDayEnabled,
      enabledOnFirstSession = enabledOnFirstSession ?: globalRewardedPlacementConfig.enabledOnFirstSession,
      enabledForPayingUser = enabledForPayingUser ?: globalRewardedPlacementConfig.enabledForPayingUser,
      triggerWhenBackFromBackground = triggerWhenBackFromBackground ?: globalRewardedPlacementConfig.triggerWhenBackFromBackground,
      minTimeOnBackground = minTimeOnBackground ?: globalRewardedPlacementConfig.minTimeOnBackground,
      minIntervalBetweenImpressions = minIntervalBetweenImpressions ?: globalRewardedPlacementConfig.minIntervalBetweenImpressions,
      shouldResetImpressionTimer = shouldResetImpressionTimer ?: globalRewardedPlacementConfig.shouldResetImpressionTimer,
      enableTimerBetweenImpressions = enableTimerBetweenImpressions ?: globalRewardedPlacementConfig.enableTimerBetweenImpressions,
      adTypeSwapConfig = adTypeSwapConfig ?: globalRewardedPlacementConfig.adTypeSwapConfig,
      backToBackConfig = backToBackConfig ?: globalRewardedPlacementConfig.backToBackConfig,
      enableFallbackToInterstitial = enableFallbackToInterstitial ?: globalRewardedPlacementConfig.enableFallbackToInterstitial,
      delayToTriggerRewardCallback = delayToTriggerRewardCallback ?: globalRewardedPlacementConfig.delayToTriggerRewardCallback,
      delayToShowAd = delayToShowAd ?: globalRewardedPlacementConfig.delayToShowAd,
      forceCloseEnabled = forceCloseEnabled ?: globalRewardedPlacementConfig.forceCloseEnabled,
      forceCloseDelaySeconds = forceCloseDelaySeconds ?: globalRewardedPlacementConfig.forceCloseDelaySeconds,
      forceCloseBlockedAdNetworkNames = forceCloseBlockedAdNetworkNames
        ?: globalRewardedPlacementConfig.forceCloseBlockedAdNetworkNames
    )
  }
}
