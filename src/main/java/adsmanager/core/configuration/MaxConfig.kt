package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Defines the AppLovin MAX config.
 *
 * @property sdkKey The AppLovin SDK Key.
 * @property interstitialAdUnits List of interstitial ad units to be loaded.
 * @property rewardedAdUnits List of rewarded ad units to be loaded.
 * @property bannerAdUnits List of banner ad units to be loaded.
 * @property verboseLogging Sets whether verbose logging is enabled.
 * @property testDeviceAdvertisingIds List of identifiers for devices to be used in test mode.
 * @property filteredAdNetworks List of classnames of ad networks which should not load ads.
 * @property bannerViewabilityTrackingEnabled Sets whether banner viewability tracking is enabled.
 * @property muted Sets whether or not AppLovins SDK should initialize muted.
 * @property failAdDisplayIfDontKeepActivities Sets whether or not binding an ad to a destroyed activity will fail when "Don't Keep Activities" developer setting is enabled. Default is `false`.
 *
 */
@Serializable
data class MaxConfig(
    var sdkKey: String,
    var interstitialAdUnits: List<AdUnitConfig> = emptyList(),
    var rewardedAdUnits: List<AdUnitConfig> = emptyList(),
    var bannerAdUnits: List<AdUnitConfig> = emptyList(),
    val verboseLogging: Boolean = false,
    val testDeviceAdvertisingIds: List<String> = emptyList(),
    val filteredAdNetworks: List<String> = emptyList(),
    val bannerViewabilityTrackingEnabled: Boolean = true,
    val muted: Boolean = false,
    val failAdDisplayIfDontKeepActivities: Boolean = false,
)
