package adsmanager.core.configuration

import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Configuration for the WildAds SDK.
 */
@Serializable
public data class WildAdsConfig(
    val mediation: MediationId,
    val logLevel: LogLevel = LogLevel.ERROR,
    val cacheConfig: CacheConfig? = null,
    /** Track revenue events in Singular analytics. Default: true */
    val trackSingularRevenue: Boolean = true,
    /** Track revenue events in Firebase analytics. Default: true */
    val trackFirebaseAnalytics: Boolean = true,
    val analyticsBlacklist: List<String> = emptyList(),
    val analyticsLibSuffixList: List<String> = emptyList(),
    val memoryConfig: MemoryConfig = MemoryConfig(false),
    val bidFloorConfig: BidFloorConfig = BidFloorConfig(false),
    val telemetryConfig: TelemetryConfig = TelemetryConfig(),
    /** Per-type override for interstitial ads. `null` = use [bidFloorConfig]. */
    val interstitialBidFloorConfig: BidFloorConfig? = null,
    /** Per-type override for rewarded ads. `null` = use [bidFloorConfig]. */
    val rewardedBidFloorConfig: BidFloorConfig? = null,
    val ecpmMultiplierConfig: EcpmMultiplierConfig? = null,
    val apsConfig: ApsConfig? = null,
    val impressionTriggerConfig: ImpressionTriggerConfig = ImpressionTriggerConfig(),
    val levelPlayConfig: LevelPlayConfig? = null,
    val maxConfig: MaxConfig? = null,
    val x3mConfig: X3MConfig? = null,
    val testMediationConfig: WildMediationConfig? = null,
    val globalInterstitialPlacementConfig: InterstitialPlacementConfig = InterstitialPlacementConfig(),
    val globalRewardedPlacementConfig: RewardedPlacementConfig = RewardedPlacementConfig(),
    val globalBannerPlacementConfig: BannerPlacementConfig = BannerPlacementConfig(),
    val interstitialPlacementConfigs: Map<String, NullableInterstitialPlacementConfig> = emptyMap(),
    val rewardedPlacementConfigs: Map<String, NullableRewardedPlacementConfig> = emptyMap(),
    val bannerPlacementConfigs: Map<String, NullableBannerPlacementConfig> = emptyMap(),
    /** Lists of ad network names, keyed by strategy. */
    val adNetworksBlockedFromStrategies: Map<String, List<String>> = emptyMap(),
    @Transient
    val mediationTestMode: Boolean = false,
) {
    // Only LEVEL_PLAY mediation and the log level are set here. Every other field keeps its
    // declared default. debug = true selects DEBUG, otherwise ERROR.
    public constructor(debug: Boolean = false) : this(MediationId.LEVEL_PLAY, if (debug) LogLevel.DEBUG else LogLevel.ERROR)

    /** Any type other than interstitial resolves to the rewarded configs. */
    internal fun getFullscreenSpecificConfig(placement: String, adType: AdType): IFullScreenPlacementConfig =
        if (adType == AdType.INTERSTITIAL) {
            // A placement entry is resolved against the global config. A placement without an
            // entry gets the global instance itself.
            interstitialPlacementConfigs[placement]?.toConfig(
                globalInterstitialPlacementConfig,
            ) ?: globalInterstitialPlacementConfig
        } else {
            // Every type other than INTERSTITIAL lands here, BANNER included, so a banner
            // placement name is looked up among the rewarded entries.
            rewardedPlacementConfigs[placement]?.toConfig(
                globalRewardedPlacementConfig,
            ) ?: globalRewardedPlacementConfig
        }

    // Same lookup and fallback as the fullscreen case, using the banner maps.
    internal fun getSpecificBannerConfig(placement: String): IBannerPlacementConfig =
        bannerPlacementConfigs[placement]?.toConfig(globalBannerPlacementConfig) ?: globalBannerPlacementConfig

    /** Internal: Returns the specific config map for a type. */
    internal fun getFullscreenSpecificConfigs(adType: AdType): Map<String, IFullScreenPlacementConfig> =
        if (adType == AdType.INTERSTITIAL) {
            // Only placements with an entry appear in the result. An unlisted placement is absent
            // from the map rather than mapped to the global config, unlike
            // getFullscreenSpecificConfig.
            interstitialPlacementConfigs.mapValues { (_, placement) ->
                placement.toConfig(globalInterstitialPlacementConfig)
            }
        } else {
            rewardedPlacementConfigs.mapValues { (_, placement) ->
                placement.toConfig(globalRewardedPlacementConfig)
            }
        }

    /** Returns the specific config map for bannerPlacementConfigs. */
    public fun getSpecificBannerConfigs(): Map<String, BannerPlacementConfig> =
        bannerPlacementConfigs.mapValues { (_, placement) -> placement.toConfig(globalBannerPlacementConfig) }

    /**
     * Returns the bid floor config for [adType], honoring any per-type overrides.
     * Always non-null: falls back to [bidFloorConfig] when no per-type override is set.
     */
    public fun bidFloorConfigFor(adType: AdType): BidFloorConfig = when (adType) {
        AdType.INTERSTITIAL -> interstitialBidFloorConfig
        AdType.REWARDED -> rewardedBidFloorConfig
        // Banner has no per-type override, so it always resolves to the shared bidFloorConfig.
        AdType.BANNER -> null
    } ?: bidFloorConfig

    /** AdTypes whose bid floor config is overridden by a per-type entry (excludes banner). */
    public fun overriddenBidFloorAdTypes(): List<AdType> = AdType.entries.filter { type ->
        when (type) {
            // Keep these branches in step with bidFloorConfigFor. A new per-type override must be
            // added to both, or this list and the resolved config will disagree.
            AdType.INTERSTITIAL -> interstitialBidFloorConfig != null
            AdType.REWARDED -> rewardedBidFloorConfig != null
            AdType.BANNER -> false
        }
    }

    /**
     * Returns the cache configuration, falling back to defaults if none provided.
     */
    public fun effectiveCacheConfig(): CacheConfig = cacheConfig ?: CacheConfig()
}
