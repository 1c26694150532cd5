package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Configuration for X3M ads.
 */
@Serializable
data class X3MConfig(
    var appKey: String,
    var rewardedAdUnitsConfigs: List<AdUnitConfig> = emptyList(),
    var interstitialAdUnitsConfigs: List<AdUnitConfig> = emptyList(),
    var bannerAdUnitsConfigs: List<AdUnitConfig> = emptyList(),
    val testMode: Boolean = false,
)
