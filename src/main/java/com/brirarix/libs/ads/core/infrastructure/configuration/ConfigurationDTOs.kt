/*
 * Gson-mapped shapes of the configuration the server sends: per-media-type settings, waterfalls
 * with entries and tags, cross promotion, logging, render mode, real-time bidding providers and
 * per-network credentials. Every field of these data classes is declared nullable, so a key
 * missing from the JSON reaches callers as null. AdsConfigRepo sits alongside them and keeps a
 * bounded history of parsed AdsConfig values for change detection.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.google.gson.annotations.SerializedName

const val BUILD_NUMBER_DEFAULT_VALUE = 0

/**
 * Each media type's settings object is null when its key is absent.
 */
data class ConfigurationResponseMediaTypes(
    @SerializedName("rewarded_video") val rewardedVideo: ConfigurationRewardedVideo?,
    @SerializedName("interstitial") val interstitial: ConfigurationInterstitial?,
    @SerializedName("banner") val banner: ConfigurationBanner?
)

/**
 * The same three media types as above, each with its own waterfall, keyed by the same JSON names
 * in a different order.
 */
data class ConfigurationResponseWaterfalls(
    @SerializedName("banner") val banner: ConfigurationWaterfall?,
    @SerializedName("interstitial") val interstitial: ConfigurationWaterfall?,
    @SerializedName("rewarded_video") val rewardedVideo: ConfigurationWaterfall?
)

/**
 * Cross promotion has its own status, a one-time opening ad and its own set of waterfalls.
 */
data class ConfigurationResponseCrosspromo(
    @SerializedName("status") val status: String?,
    @SerializedName("opening_one_time_ad") val openingOneTimeAd: ConfigurationOpeningOneTimeAd?,
    @SerializedName("waterfalls") val waterfalls: ConfigurationResponseWaterfalls?
)

data class ConfigurationOpeningOneTimeAd(
    @SerializedName("status") val status: String?,
    @SerializedName("current_campaign") val currentCampaign: String?,
    @SerializedName("media_type") val mediaType: String?,
    @SerializedName("timeout_in_milliseconds") val timeoutInMilliseconds: Int?
)

data class ConfigurationResponseSdkLogging(
    @SerializedName("status") val status: String?,
    @SerializedName("level") val level: String?
)

data class ConfigurationResponseError(@SerializedName("message") val message: String?)

/**
 * The entry list keeps the JSON order, which is the order of the waterfall.
 */
data class ConfigurationWaterfall(
    @SerializedName("tracking_id") val trackingId: String?,
    @SerializedName("entries") val entries: List<ConfigurationEntry>?,
    @SerializedName("tags") val tags: List<String>?
)

data class ConfigurationEntry(
    @SerializedName("id") val id: String?,
    @SerializedName("placement_id") val placementId: String?
)

data class ConfigurationPlacement(
    @SerializedName("id") val id: String?,
    @SerializedName("media_type") val mediaType: ConfigurationMediaType?
)

/**
 * Gson maps the strings "banner", "interstitial" and "rewarded_video" to these constants, and any
 * other string to null.
 */
enum class ConfigurationMediaType {
    @SerializedName("banner") BANNER,
    @SerializedName("interstitial") INTERSTITIAL,
    @SerializedName("rewarded_video") REWARDED_VIDEO
}

/**
 * A real-time bidding provider lists its placements, each tagged with a media type.
 */
data class ConfigurationRealTimeBiddingProvider(
    @SerializedName("id") val id: String?,
    @SerializedName("provider_application_id") val providerApplicationID: String?,
    @SerializedName("placements") val placements: List<ConfigurationPlacement>?
)

data class CofigurationRender(
    @SerializedName("mode") val mode: String?,
    @SerializedName("mopub") val mopub: ConfigurationRenderMopub?
)

data class ConfigurationRenderMopub(@SerializedName("unit_id") val unitId: ConfigurationUnitId?)

data class ConfigurationUnitId(
    @SerializedName("rewarded_video") val rewardedVideo: String?,
    @SerializedName("interstitial") val interstitial: String?,
    @SerializedName("banner") val banner: String?
)

data class AmazonSlotsDTO(
    @SerializedName("interstitial") val interstitial: String?,
    @SerializedName("rewarded_video") val rewardedVideo: String?
)

data class Adcolony(
    @SerializedName("app_id") val appId: String?,
    @SerializedName("zone_ids") val zoneIds: List<String>?,
    @SerializedName("interstitial_zone_id") val interstitialZoneID: String?,
    @SerializedName("rewarded_video_zone_id") val rewardedVideoZoneID: String?
)

data class Adspot(
    @SerializedName("app_id") val appId: String?,
    @SerializedName("interstitial_placement_id") val interstitialPlacementId: String?,
    @SerializedName("rewarded_video_placement_id") val rewardedVideoPlacementId: String?
)

data class Amazon(@SerializedName("app_id") val appId: String?, @SerializedName("slots") val slots: AmazonSlotsDTO?)

data class Applovin(@SerializedName("key") val key: String?)

data class ApplovinMediation(@SerializedName("key") val key: String?)

data class Chartboost(@SerializedName("app_id") val appId: String?, @SerializedName("signature") val signature: String?)

data class Inmobi(
    @SerializedName("account_id") val accountId: String?,
    @SerializedName("interstitial_placement_id") val interstitialPlacementId: String?
)

data class Ironsource(@SerializedName("app_key") val appKey: String?)

data class Mintegral(@SerializedName("app_key") val appKey: String?, @SerializedName("app_id") val appId: String?)

data class Mopub(@SerializedName("ad_unit") val adUnit: String?)

data class MopubMediation(@SerializedName("ad_unit") val adUnit: String?)

data class Smaato(@SerializedName("publisher_id") val publisherId: String?)

data class Tapjoy(@SerializedName("app_key") val appKey: String?, @SerializedName("app_id") val appId: String?)

data class Tiktok(@SerializedName("app_id") val appId: String?, @SerializedName("app_name") val appName: String?)

data class UnityAds(@SerializedName("app_id") val appId: String?)

data class Vungle(@SerializedName("app_id") val appId: String?)

data class Fyber(@SerializedName("app_id") val appId: String?)

/**
 * The last configurations received, newest last.
 */
class AdsConfigRepo(private val capacity: Int) {
    // The oldest config sits at the front, so removeFirst drops the oldest one.
    private val configs = ArrayDeque<AdsConfig>()

    // Both methods lock the same repo instance, so a save and a comparison never interleave.
    @Synchronized
    fun save(adsConfig: AdsConfig) {
        configs.addLast(adsConfig)
        // With capacity 2, saving A, B and C leaves B and C. With capacity 0, the deque is empty
        // after every save.
        while (configs.size > capacity) configs.removeFirst()
    }

    @Synchronized
    fun isDifferentThatCurrent(adsConfig: AdsConfig): Boolean = configs.lastOrNull()?.let { it != adsConfig } ?: false
}
