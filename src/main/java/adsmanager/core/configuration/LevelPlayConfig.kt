package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Configuration for IronSource/LevelPlay ads.
 */
@Serializable
data class LevelPlayConfig(

    /**
     * LevelPlay/IronSource application key.
     *
     * Required.
     */
    var appKey: String,

    /**
     * Rewarded ad units configuration.
     */
    var rewardedAdUnitsConfigs: List<AdUnitConfig> = emptyList(),

    /**
     * Interstitial ad units configuration.
     */
    var interstitialAdUnitsConfigs: List<AdUnitConfig> = emptyList(),

    /**
     * Banner ad units configuration.
     */
    var bannerAdUnitsConfigs: List<AdUnitConfig> = emptyList(),

    /**
     * Enables test mode.
     */
    val testMode: Boolean = false,

    /**
     * Enables debug ad networks.
     */
    val enabledDebugAdNetworks: Boolean = false
)
