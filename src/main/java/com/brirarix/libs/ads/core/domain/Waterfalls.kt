/*
 * Builds the cacheable and banner waterfalls from an applied configuration and keeps them in a
 * singleton for lookup. start must run before any lookup, since the waterfall fields are lateinit
 * and reading one earlier throws. WaterfallBuilder turns configuration entries into classic
 * entries for the providers that were loaded. start never touches the two auction fields, which
 * may stay null.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.auctions.Auction
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.WaterfallConfiguration
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatusRepository
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.providers.ProviderFactory

/**
 * Holds the services every CacheableWaterfall needs, so one builder per name can produce both full
 * waterfalls and plain entry lists.
 */
class WaterfallBuilder(
    private val name: String,
    private val adsConfig: AdsConfig,
    private val complianceService: PolicyComplianceService,
    private val cacheRoutineStatusRepository: CacheRoutineStatusRepository,
    private val eventBus: EventBus,
    private val timer: Timer,
    private val uuidGenerator: UUIDGenerator
) {
    /**
     * Entries whose provider was not loaded are left out.
     */
    fun build(
        adType: AdType,
        configuration: WaterfallConfiguration,
        isFallback: Boolean,
        providers: Map<String, ProviderService>,
        timeoutInMillis: Int,
        doCacheWaterfallDefinition: DoCacheWaterfallDefinition
    ): CacheableWaterfall =
        CacheableWaterfall(
            name, adType, configuration.trackingId, isFallback,
            definitionsFor(adType, configuration, providers, timeoutInMillis),
            doCacheWaterfallDefinition, adsConfig, complianceService, cacheRoutineStatusRepository, eventBus, timer,
            uuidGenerator
        )

    /**
     * Keeps the configuration order and drops any entry whose provider id has no match in the map.
     * If none match, the list is empty. Every kept entry gets the same timeout.
     */
    fun definitionsFor(
        adType: AdType,
        configuration: WaterfallConfiguration,
        providers: Map<String, ProviderService>,
        timeoutInMillis: Int
    ): List<WaterfallDefinition> =
        configuration.entries.mapNotNull { entry ->
            providers[entry.providerId]?.let {
                // A missing placement id becomes an empty string; the entry is kept, not skipped.
                ClassicWaterfallDefinition(entry.providerId, adType, entry.placementId.orEmpty(), it, timeoutInMillis)
            }
        }
}

interface WaterfallsRepo {
    fun getWaterfallFor(adType: AdType, fallback: Boolean): Waterfall
    fun getAuctionFor(adType: AdType): Auction?
}

/**
 * The waterfalls and auctions of the running SDK, rebuilt from each applied configuration.
 */
object Waterfalls : WaterfallsRepo {
    lateinit var rewardedWaterfall: CacheableWaterfall
    lateinit var fallbackRewardedWaterfall: CacheableWaterfall
    lateinit var interstitialWaterfall: CacheableWaterfall
    lateinit var fallbackInterstitialWaterfall: CacheableWaterfall
    lateinit var bannersWaterfall: BannerWaterfall

    var rewardedVideoAuction: Auction? = null
    var interstitialAuction: Auction? = null

    /**
     * The order is rewarded, interstitial, then both fallbacks. Banners are left out because they
     * are not a CacheableWaterfall. Reading this before start throws.
     */
    val waterfalls: List<CacheableWaterfall>
        get() = listOf(rewardedWaterfall, interstitialWaterfall, fallbackRewardedWaterfall, fallbackInterstitialWaterfall)

    fun start(
        adsConfig: AdsConfig,
        doCacheWaterfallDefinition: DoCacheWaterfallDefinition,
        policyComplianceService: PolicyComplianceService,
        cacheRoutineStatusRepository: CacheRoutineStatusRepository,
        eventBus: EventBus,
        timer: Timer,
        uuidGenerator: UUIDGenerator
    ) {
        // The provider map is read from ProviderFactory at call time, so providers missing from it
        // at that moment leave their entries out.
        val providers = ProviderFactory.providers
        val rewardedTimeout = adsConfig.mediaTypes.rewardedVideo.cacheTimeoutInMilliseconds
        val interstitialTimeout = adsConfig.mediaTypes.interstitials.cacheTimeoutInMilliseconds
        // A local helper that gives each waterfall its own named builder sharing the same
        // services.
        fun builder(name: String) = CacheableWaterfall.withName(
            name, adsConfig, policyComplianceService, cacheRoutineStatusRepository, eventBus, timer, uuidGenerator
        )

        // The main waterfalls come from the regular configuration and the fallbacks from the
        // cross-promo one. Each pair shares its media type's cache timeout.
        rewardedWaterfall = builder("rewarded").build(AdType.REWARDED_VIDEO,
            adsConfig.waterfalls.rewardedVideo, false, providers, rewardedTimeout, doCacheWaterfallDefinition)
        fallbackRewardedWaterfall = builder("fallbackRewarded").build(AdType.REWARDED_VIDEO,
            adsConfig.crossPromo.waterfalls.rewardedVideo, true, providers, rewardedTimeout, doCacheWaterfallDefinition)
        interstitialWaterfall = builder("interstitial").build(AdType.INTERSTITIAL,
            adsConfig.waterfalls.interstitial, false, providers, interstitialTimeout, doCacheWaterfallDefinition)
        fallbackInterstitialWaterfall = builder("fallbackInterstitial").build(AdType.INTERSTITIAL,
            adsConfig.crossPromo.waterfalls.interstitial, true, providers, interstitialTimeout, doCacheWaterfallDefinition)
        // The banner waterfall is only a list of entries; only the builder's entry conversion is
        // used, not a CacheableWaterfall.
        bannersWaterfall = BannerWaterfall("banner", adsConfig.waterfalls.banner.trackingId,
            builder("banner").definitionsFor(AdType.BANNER, adsConfig.waterfalls.banner, providers,
                adsConfig.mediaTypes.banners.cacheTimeoutInMilliseconds))
    }

    /**
     * Banners ignore the fallback flag. Throws if start has not run yet.
     */
    override fun getWaterfallFor(adType: AdType, fallback: Boolean): Waterfall = when (adType) {
        AdType.BANNER -> bannersWaterfall
        AdType.INTERSTITIAL -> if (fallback) fallbackInterstitialWaterfall else interstitialWaterfall
        AdType.REWARDED_VIDEO -> if (fallback) fallbackRewardedWaterfall else rewardedWaterfall
    }

    override fun getAuctionFor(adType: AdType): Auction? = when (adType) {
        AdType.INTERSTITIAL -> interstitialAuction
        AdType.REWARDED_VIDEO -> rewardedVideoAuction
        // Banners never have an auction.
        AdType.BANNER -> null
    }
}
