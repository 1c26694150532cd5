/*
 * Holds the applied ads configuration and answers the SDK's questions about it: whether ads, an ad
 * type or bidding are on, which placement, tracking id and tags a provider or ad type uses, and
 * the interstitial display limits. Every status check treats anything but ACTIVE as off. Per-type
 * lookups go through MediaTypes and WaterfallsConfiguration, whose when expressions map each
 * AdType to its own section. disabledConfig builds the fallback value with every switch off and
 * every list empty.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.AdType

/**
 * The applied ads configuration, as mapped from the config server or read back from disk.
 */
data class AdsConfig(
    val adsEnabled: Boolean,
    val testModeActive: AdsStatus,
    val publisherId: String,
    val sdkPublisherId: String,
    val sdkProvider: String,
    val platform: Platform,
    val mediaTypes: MediaTypes,
    val providers: AdsProvidersConfigs,
    val waterfalls: WaterfallsConfiguration,
    val realTimeBidding: RealTimeBiddingConfiguration,
    val crossPromo: CrosspromoConfiguration,
    val loggingConfiguration: LoggingConfiguration
) {
    val applicationId: String get() = sdkPublisherId
    val providersConfiguration: AdsProvidersConfigs get() = providers
    val waterfallsConfiguration: WaterfallsConfiguration get() = waterfalls
    val realTimeBiddingConfiguration: RealTimeBiddingConfiguration get() = realTimeBidding
    val isTestModeActive: Boolean get() = testModeActive == AdsStatus.ACTIVE
    /**
     * Bidding counts as off whenever its status is not ACTIVE, and then isRtbEnabled is false for
     * every provider.
     */
    val isRtbDisabled: Boolean get() = realTimeBidding.status != AdsStatus.ACTIVE

    /**
     * A provider listed in the bidding config counts as enabled even if it lists no placements;
     * hasPlacements is the check that needs them.
     */
    fun isRtbEnabled(providerId: String) = !isRtbDisabled && realTimeBidding.providers.any { it.id == providerId }

    /**
     * A provider has placements when a waterfall, a cross-promo waterfall or the bidding config
     * names it.
     */
    fun hasPlacements(providerId: String): Boolean =
        (waterfalls.all() + crossPromo.waterfalls.all()).any { waterfall -> waterfall.entries.any { it.providerId == providerId } } ||
            realTimeBidding.providers.any { it.id == providerId && it.placements.isNotEmpty() }

    /**
     * The bidding config is searched first, whether or not bidding is active, then the first
     * waterfall entry of that type. Example: provider p is listed for bidding with only a BANNER
     * placement; asked for INTERSTITIAL, the first chain yields null and the elvis falls back to
     * p's interstitial waterfall entry, whose placementId may itself be null. Only the first
     * provider with a matching id is looked at.
     */
    fun placementIdFor(providerId: String, adType: AdType): String? =
        realTimeBidding.providers.firstOrNull { it.id == providerId }?.placements?.firstOrNull { it.adType == adType }?.id
            ?: waterfalls.forType(adType).entries.firstOrNull { it.providerId == providerId }?.placementId

    fun getTrackingId(adType: AdType): String? = waterfalls.forType(adType).trackingId

    fun getTagsFor(adType: AdType): List<String> = waterfalls.forType(adType).tags

    fun adsDisabled() = !adsEnabled

    fun adTypeDisabled(adType: AdType) = mediaTypes.status(adType) != AdsStatus.ACTIVE

    /**
     * Needs both the global switch and the per-type status; the first-session and paying-user
     * statuses are separate checks not folded in here.
     */
    fun adTypeEnabled(adType: AdType) = !adsDisabled() && !adTypeDisabled(adType)

    fun adTypeDisabledForFirstSession(adType: AdType) = mediaTypes.statusFirstSession(adType) != AdsStatus.ACTIVE

    fun adTypeDisabledForPayingUsers(adType: AdType) = mediaTypes.statusForPayingUsers(adType) != AdsStatus.ACTIVE

    /**
     * Only interstitials carry a minimum interval and a per-session cap.
     */
    fun getMinIntervalBetweenDisplaysForAdType(adType: AdType) =
        if (adType == AdType.INTERSTITIAL) MinIntervalBetweenDisplays(true, mediaTypes.interstitials.minIntervalInMilliseconds.toLong())
        else MinIntervalBetweenDisplays(false, 0L)

    /**
     * For interstitials the cap is marked enabled whatever the interstitial status is; any other
     * type gets (false, 0).
     */
    fun getMaxImpressionPerSessionForAdType(adType: AdType) =
        if (adType == AdType.INTERSTITIAL) MaxImpressionsPerSession(true, mediaTypes.interstitials.maxImpressionsPerSession)
        else MaxImpressionsPerSession(false, 0)

    companion object {
        /**
         * Ads off, every status inactive, no waterfalls: what applies until a config is loaded.
         */
        fun disabledConfig(): AdsConfig {
            // This one empty set is reused for the cross-promo waterfalls too, so hasPlacements is
            // false for every provider and placementIdFor returns null.
            val emptyWaterfalls = WaterfallsConfiguration(
                WaterfallConfiguration(null, emptyList(), emptyList()),
                WaterfallConfiguration(null, emptyList(), emptyList()),
                WaterfallConfiguration(null, emptyList(), emptyList())
            )
            val off = AdsStatus.INACTIVE
            // With these values adTypeEnabled is false for every type, getTrackingId is null and
            // getTagsFor is empty; banners get a 60_000 ms cache timeout and a 30_000 ms reload
            // interval.
            return AdsConfig(
                adsEnabled = false,
                testModeActive = off,
                publisherId = "",
                sdkPublisherId = "",
                sdkProvider = "brirarix",
                platform = Platform.ANDROID,
                mediaTypes = MediaTypes(
                    RewardedVideosConfig(off, off, off, 60_000, 0),
                    BannersConfig(off, off, off, off, 60_000, 30_000),
                    InterstitialsConfig(off, off, off, 60_000, 5_000, 100, 0)
                ),
                providers = AdsProvidersConfigs(),
                waterfalls = emptyWaterfalls,
                realTimeBidding = RealTimeBiddingConfiguration(off, "", 1_800_000, "", RenderConfiguration("", Mopub(UnitId("", "", ""))), emptyList()),
                crossPromo = CrosspromoConfiguration(off, OpeningOneTimeAd(off, "", "", 60_000), emptyWaterfalls),
                loggingConfiguration = LoggingConfiguration(off, LogLevel.DEBUG)
            )
        }
    }
}

/**
 * The config sets enabled false together with a 0 interval for every type but interstitials.
 */
data class MinIntervalBetweenDisplays(val enabled: Boolean, val minIntervalInMilliseconds: Long)

data class MaxImpressionsPerSession(val enabled: Boolean, val maxImpressions: Int)

enum class AdsStatus { ACTIVE, INACTIVE }

/**
 * Only one platform exists; its platform field carries the lower-case text "android".
 */
enum class Platform(val platform: String) { ANDROID("android") }

enum class LogLevel { TRACE, DEBUG, INFO, WARNING, ERROR, CRITICAL, NONE }

data class LoggingConfiguration(val status: AdsStatus, val level: LogLevel)

data class MediaTypes(
    val rewardedVideo: RewardedVideosConfig,
    val banners: BannersConfig,
    val interstitials: InterstitialsConfig
) {
    val bannersConfig: BannersConfig get() = banners

    /**
     * These when expressions have no else branch, so they compile only while they cover every
     * AdType; a new ad type must be added to each of them and to WaterfallsConfiguration.forType.
     */
    fun status(adType: AdType) = when (adType) {
        AdType.BANNER -> banners.status
        AdType.INTERSTITIAL -> interstitials.status
        AdType.REWARDED_VIDEO -> rewardedVideo.status
    }

    fun statusFirstSession(adType: AdType) = when (adType) {
        AdType.BANNER -> banners.statusFirstSession
        AdType.INTERSTITIAL -> interstitials.statusForFirstSession
        AdType.REWARDED_VIDEO -> rewardedVideo.statusFirstSession
    }

    fun statusForPayingUsers(adType: AdType) = when (adType) {
        AdType.BANNER -> banners.statusForPayingUser
        AdType.INTERSTITIAL -> interstitials.statusForPayingUsers
        AdType.REWARDED_VIDEO -> rewardedVideo.statusForPayingUser
    }
}

data class BannersConfig(
    val status: AdsStatus,
    val statusForPayingUser: AdsStatus,
    val statusFirstSession: AdsStatus,
    val ignoreStopRotation: AdsStatus,
    val cacheTimeoutInMilliseconds: Int,
    val timeBetweenReloadsInMilliseconds: Int
)

data class RewardedVideosConfig(
    val status: AdsStatus,
    val statusForPayingUser: AdsStatus,
    val statusFirstSession: AdsStatus,
    val cacheTimeoutInMilliseconds: Int,
    val maxCacheRetries: Int
)

data class WaterfallsConfiguration(
    val banner: WaterfallConfiguration,
    val interstitial: WaterfallConfiguration,
    val rewardedVideo: WaterfallConfiguration
) {
    val rewardedVideoWaterfallConfig: WaterfallConfiguration get() = rewardedVideo

    /**
     * Lists the three sections in banner, interstitial, rewarded video order; hasPlacements
     * searches across all of them.
     */
    fun all() = listOf(banner, interstitial, rewardedVideo)

    fun forType(adType: AdType) = when (adType) {
        AdType.BANNER -> banner
        AdType.INTERSTITIAL -> interstitial
        AdType.REWARDED_VIDEO -> rewardedVideo
    }
}

/**
 * trackingId may be null, which getTrackingId passes on; tags may be empty.
 */
data class WaterfallConfiguration(val trackingId: String?, val entries: List<WaterfallConfigurationEntry>, val tags: List<String>)

/**
 * providerId is just another name for id; placementId may be null, and placementIdFor then returns
 * null for a waterfall match.
 */
data class WaterfallConfigurationEntry(val id: String, val placementId: String?) {
    val providerId: String get() = id
}

data class RealTimeBiddingConfiguration(
    val status: AdsStatus,
    val exchangeHost: String,
    val auctionExpiration: Int,
    val tls: String,
    val render: RenderConfiguration,
    val providers: List<RtbAdProvider>
)

data class RenderConfiguration(val mode: String, val mopub: Mopub)

data class Mopub(val unitId: UnitId)

data class UnitId(val rewardedVideo: String, val interstitial: String, val banner: String)

data class RtbAdProvider(val id: String, val providerApplicationID: String, val placements: List<AdPlacement>)

data class AdPlacement(val id: String, val adType: AdType)

data class CrosspromoConfiguration(
    val status: AdsStatus,
    val openingOneTimeAd: OpeningOneTimeAd,
    val waterfalls: WaterfallsConfiguration
)

data class OpeningOneTimeAd(val status: AdsStatus, val campaign: String, val mediaType: String, val timeoutMs: Int)

/**
 * The constants are lower-case, and the tracking code can differ from the name: localDisk reports
 * "local_disk", while unknown and cads report their own names.
 */
enum class AdsConfigSource(private val trackingCode: String) {
    unknown("unknown"), cads("cads"), localDisk("local_disk");

    fun toTrackingCode() = trackingCode
}
