/*
 * Per-network settings for the ad providers: each config class pairs the credentials that network
 * needs with its AdsProvider id and a test mode. Every class defaults id to its own network and
 * testMode to INVALID, so callers usually pass only the credentials. AdsProviderConfig is the
 * shared view that lets code read id and test mode without knowing the network.
 */
package com.brirarix.libs.ads.core.domain.configuration

enum class AdsProvider {
    ADCOLONY, ADMOB, ADSPOT, AMAZON, APPLOVIN, APPLOVIN_MEDIATION, CHARTBOOST, DUMMY, FACEBOOK, FYBER, INMOBI,
    IRONSOURCE, MINTEGRAL, MOPUB, MYTARGET, SMAATO, TAPJOY, TIKTOK, UNITYADS, VUNGLE
}

/**
 * INVALID is the default in every config class in this file.
 */
enum class AdsProviderTestMode { INVALID, TIMEOUT, FILL, NO_FILL }

interface AdsProviderConfig {
    val id: AdsProvider
    val testMode: AdsProviderTestMode
}

/**
 * id stays a constructor parameter, so a caller can pass a provider other than the class's own
 * default.
 */
data class AdSpotConfig(
    override val id: AdsProvider = AdsProvider.ADSPOT,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val appId: String,
    val interstitialPlacementId: String,
    val rewardedVideoPlacementId: String
) : AdsProviderConfig

data class AmazonConfig(
    override val id: AdsProvider = AdsProvider.AMAZON,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val appId: String,
    val slots: AmazonSlotsConfig
) : AdsProviderConfig

/**
 * One slot per ad type this config covers: interstitial and rewarded video, with no banner slot.
 */
data class AmazonSlotsConfig(val interstitial: String, val rewardedVideo: String)

data class AppLovinConfig(
    override val id: AdsProvider = AdsProvider.APPLOVIN,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val key: String
) : AdsProviderConfig

/**
 * Its fields match AppLovinConfig, so the two are told apart only by id and class.
 */
data class AppLovinMediationConfig(
    override val id: AdsProvider = AdsProvider.APPLOVIN_MEDIATION,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val key: String
) : AdsProviderConfig

data class SmaatoConfig(
    override val id: AdsProvider = AdsProvider.SMAATO,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val publisherId: String
) : AdsProviderConfig

data class TapjoyConfig(
    override val id: AdsProvider = AdsProvider.TAPJOY,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val sdkKey: String,
    val placementName: String
) : AdsProviderConfig

data class TikTokConfig(
    override val id: AdsProvider = AdsProvider.TIKTOK,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val appId: String,
    val secret: String
) : AdsProviderConfig

data class VungleConfig(
    override val id: AdsProvider = AdsProvider.VUNGLE,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val appId: String
) : AdsProviderConfig

data class UnityAdsConfig(
    override val id: AdsProvider = AdsProvider.UNITYADS,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    val gameId: String
) : AdsProviderConfig
