/*
 * Fetches the ads configuration over HTTP as an RxJava Single and maps the wire response into the
 * AdsConfig domain model. getAdsConfiguration starts a stopwatch, builds the request, logs it,
 * calls the client and hands the wrapped response to ConfigurationResponseHandler. That handler
 * calls back into createAdsConfigurationResponseSuccess, adsConfigRepo, log and the event-tracking
 * methods here. The mapping fills each absent field with a fixed default, turns status and mode
 * strings into enums, and drops list items that lack required fields. isLatest reuses the fetch
 * and then checks a given config against the repository, which the success path has already
 * updated.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.Gson
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.configuration.AdColonyConfig
import com.brirarix.libs.ads.core.domain.configuration.AdMobConfig
import com.brirarix.libs.ads.core.domain.configuration.AdPlacement
import com.brirarix.libs.ads.core.domain.configuration.AdSpotConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsProvider
import com.brirarix.libs.ads.core.domain.configuration.AdsProviderTestMode
import com.brirarix.libs.ads.core.domain.configuration.AdsProvidersConfigs
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.configuration.AmazonConfig
import com.brirarix.libs.ads.core.domain.configuration.AmazonSlotsConfig
import com.brirarix.libs.ads.core.domain.configuration.AppLovinConfig
import com.brirarix.libs.ads.core.domain.configuration.AppLovinMediationConfig
import com.brirarix.libs.ads.core.domain.configuration.BannersConfig
import com.brirarix.libs.ads.core.domain.configuration.ChartboostConfig
import com.brirarix.libs.ads.core.domain.configuration.ConfigChangedResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationErrorResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationHasChangedResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationService
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationUnChangedResponse
import com.brirarix.libs.ads.core.domain.configuration.CrosspromoConfiguration
import com.brirarix.libs.ads.core.domain.configuration.FacebookConfig
import com.brirarix.libs.ads.core.domain.configuration.FyberConfig
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponse
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseFail
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseSuccess
import com.brirarix.libs.ads.core.domain.configuration.InMobiConfig
import com.brirarix.libs.ads.core.domain.configuration.InterstitialsConfig
import com.brirarix.libs.ads.core.domain.configuration.IronSourceConfig
import com.brirarix.libs.ads.core.domain.configuration.LogLevel
import com.brirarix.libs.ads.core.domain.configuration.LoggingConfiguration
import com.brirarix.libs.ads.core.domain.configuration.MediaTypes
import com.brirarix.libs.ads.core.domain.configuration.MintegralConfig
import com.brirarix.libs.ads.core.domain.configuration.MoPubConfig
import com.brirarix.libs.ads.core.domain.configuration.MyTargetConfig
import com.brirarix.libs.ads.core.domain.configuration.OpeningOneTimeAd
import com.brirarix.libs.ads.core.domain.configuration.Platform
import com.brirarix.libs.ads.core.domain.configuration.RealTimeBiddingConfiguration
import com.brirarix.libs.ads.core.domain.configuration.RenderConfiguration
import com.brirarix.libs.ads.core.domain.configuration.RewardedVideosConfig
import com.brirarix.libs.ads.core.domain.configuration.RtbAdProvider
import com.brirarix.libs.ads.core.domain.configuration.SmaatoConfig
import com.brirarix.libs.ads.core.domain.configuration.TapjoyConfig
import com.brirarix.libs.ads.core.domain.configuration.TikTokConfig
import com.brirarix.libs.ads.core.domain.configuration.UnitId
import com.brirarix.libs.ads.core.domain.configuration.UnityAdsConfig
import com.brirarix.libs.ads.core.domain.configuration.VungleConfig
import com.brirarix.libs.ads.core.domain.configuration.WaterfallConfiguration
import com.brirarix.libs.ads.core.domain.configuration.WaterfallConfigurationEntry
import com.brirarix.libs.ads.core.domain.configuration.WaterfallsConfiguration
import com.brirarix.libs.ads.core.domain.events.CadsConfigReceivedEvent
import com.brirarix.libs.ads.core.domain.events.CadsLatencyFailedEvent
import com.brirarix.libs.ads.core.domain.events.CadsLatencySuccessEvent
import com.brirarix.libs.ads.core.domain.events.CadsRequestEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

import io.reactivex.Single

/**
 * The timer supplies one stopwatch per fetch, and the event bus receives the request, latency and
 * config-received events.
 */
class HTTPConfigurationService(
  private val configurationClient: ConfigurationClient,
  private val requestBuilder: AdsConfigurationRequestBuilder,
  private val eventBus: EventBus,
  private val timer: Timer
) :
  ConfigurationService {

  /**
   * Renders the request and the raw response as JSON for debug logs.
   */
  internal val gson = Gson()
  /**
   * Written by ConfigurationResponseCallable after each successful fetch and queried by isLatest.
   */
  internal val adsConfigRepo = AdsConfigRepo(Constants.CONFIG_REPO_CAPACITY)
  /**
   * Shared with ConfigurationResponseCallable, so response logs come from the same CONFIG logger.
   */
  internal val log = Logger(this, LoggingPackage.CONFIG)

  /**
   * The stopwatch starts when this method is called, not when the Single is subscribed, so the
   * measured latency includes any delay before subscription. HTTP and network failures arrive as
   * GetAdsConfigurationResponseFail values. Any error signalled by the request builder or the
   * client passes through as a Single error.
   */
  override fun getAdsConfiguration(): Single<GetAdsConfigurationResponse> {
    val stopwatch = timer.createStopwatch().start()
    return requestBuilder.getAdsConfigurationRequest()
      .flatMap {
        log.debug("Cads Request", mapOf("type" to LogType.CADS, "request" to gson.toJson(it)))
        configurationClient.getConfiguration(it)
      }
      .doOnSubscribe { trackCadsRequestEvent() }
      .flatMap(ConfigurationResponseHandler(this, stopwatch))
  }

  /**
   * Builds the domain config from a successful response, giving each missing section a default.
   * For example, a response whose mediaTypes, waterfalls, realTimeBidding and crosspromo are all
   * null yields INACTIVE for every media type and for crosspromo. It also yields empty waterfalls
   * in both the main and crosspromo sets, an RTB config with empty unit ids and no providers, and
   * adsEnabled false.
   */
  internal fun createAdsConfigurationResponseSuccess(configurationResponse: ConfigurationResponse): GetAdsConfigurationResponseSuccess {
    val rewardedVideo = configurationResponse.mediaTypes?.rewardedVideo?.toDomain()
      ?: RewardedVideosConfig(
        AdsStatus.INACTIVE,
        AdsStatus.INACTIVE,
        AdsStatus.INACTIVE,
        60_000,
        0
      )
    val interstitials = configurationResponse.mediaTypes?.interstitial?.toDomain()
      ?: InterstitialsConfig(
        AdsStatus.INACTIVE,
        AdsStatus.INACTIVE,
        AdsStatus.INACTIVE,
        60_000,
        5000,
        100,
        0
      )
    val banners = configurationResponse.mediaTypes?.banner?.toDomain()
      ?: BannersConfig(
        AdsStatus.INACTIVE,
        AdsStatus.INACTIVE,
        AdsStatus.INACTIVE,
        AdsStatus.INACTIVE,
        60_000,
        30_000
      )

    val mediaTypesConfig = MediaTypes(
      rewardedVideo = rewardedVideo,
      banners = banners,
      interstitials = interstitials
    )

    // An absent waterfall becomes an empty configuration with no tracking id, entries or tags,
    // rather than null.
    val bannerWaterfall =
      configurationResponse.waterfalls?.banner?.toDomain() ?: emptyWaterfallConfiguration()
    val interstitialWaterfall =
      configurationResponse.waterfalls?.interstitial?.toDomain() ?: emptyWaterfallConfiguration()
    val rewardedVideoWaterfall =
      configurationResponse.waterfalls?.rewardedVideo?.toDomain() ?: emptyWaterfallConfiguration()

    val waterfallsConfig = WaterfallsConfiguration(
      bannerWaterfall,
      interstitialWaterfall,
      rewardedVideoWaterfall
    )

    // An absent status becomes the empty string, which getDomainStatusFrom maps to INACTIVE.
    val status = configurationResponse.realTimeBidding?.status ?: ""
    val statusDomain = getDomainStatusFrom(status)

    // A missing or blank exchange host falls back to the default one
    val exchangeHost = configurationResponse.realTimeBidding?.exchangeHost ?: "exchange.adsdk.example:443"
    val exchangeHostNotBlank = if (exchangeHost.isNullOrBlank()) "exchange.adsdk.example:443" else exchangeHost
    val auctionExpirationInMilliseconds = configurationResponse.realTimeBidding?.auctionExpirationInMilliseconds ?: Constants.DEFAULT_AUCTION_EXPIRATION_IN_MILLISECONDS
    // TLS, the render mode and the three render unit ids default to empty strings, never null.
    val exchangeTLS = configurationResponse.realTimeBidding?.tls ?: ""
    val renderMode = configurationResponse.realTimeBidding?.render?.mode ?: ""
    val rewardedVideoUnitId = configurationResponse.realTimeBidding?.render?.mopub?.unitId?.rewardedVideo ?: ""
    val interstitialUnitId = configurationResponse.realTimeBidding?.render?.mopub?.unitId?.interstitial ?: ""
    val bannerUnitId = configurationResponse.realTimeBidding?.render?.mopub?.unitId?.banner ?: ""

    // This is built even when realTimeBidding is absent, in which case all three unit ids are
    // empty.
    val mopubDomain = com.brirarix.libs.ads.core.domain.configuration.Mopub(
      UnitId(
        rewardedVideo = rewardedVideoUnitId,
        interstitial = interstitialUnitId,
        banner = bannerUnitId
      )
    )

    val renderDomain = RenderConfiguration(renderMode, mopubDomain)
    // Providers lacking an id, an application id or placements are dropped, and a null provider
    // list becomes an empty one.
    val providersDomain = configurationResponse.realTimeBidding?.providers?.toRtbProvidersConfiguration() ?: emptyList()

    val realTimeBiddingDomain = RealTimeBiddingConfiguration(
      statusDomain,
      exchangeHostNotBlank,
      auctionExpirationInMilliseconds,
      exchangeTLS,
      renderDomain,
      providersDomain
    )

    // Crosspromo follows the same pattern as the top level. A missing opening one-time ad gets
    // INACTIVE status, an empty campaign and media type, and a 60000 ms timeout, and missing
    // crosspromo waterfalls become empty ones.
    val statusCrossPromoDomain =
      getDomainStatusFrom(configurationResponse.crosspromo?.status ?: "")
    val openingOneTimeAdStatus =
      getDomainStatusFrom(configurationResponse.crosspromo?.openingOneTimeAd?.status ?: "")
    val openingOneTimeAdCampaign =
      configurationResponse.crosspromo?.openingOneTimeAd?.currentCampaign ?: ""
    val openingOneTimeAdMediaType =
      configurationResponse.crosspromo?.openingOneTimeAd?.mediaType ?: ""
    val openingOneTimeAdTimeout =
      configurationResponse.crosspromo?.openingOneTimeAd?.timeoutInMilliseconds ?: 60000
    val openingOneTimeAdDomain = OpeningOneTimeAd(
      openingOneTimeAdStatus,
      openingOneTimeAdCampaign,
      openingOneTimeAdMediaType,
      openingOneTimeAdTimeout
    )

    val crosspromoBannerWaterfall =
      configurationResponse.crosspromo?.waterfalls?.banner?.toDomain() ?: emptyWaterfallConfiguration()
    val crosspromoInterstitialWaterfall =
      configurationResponse.crosspromo?.waterfalls?.interstitial?.toDomain() ?: emptyWaterfallConfiguration()
    val crosspromoRewardedVideoWaterfall =
      configurationResponse.crosspromo?.waterfalls?.rewardedVideo?.toDomain() ?: emptyWaterfallConfiguration()
    val promoWaterfallsConfigurations = WaterfallsConfiguration(
      crosspromoBannerWaterfall,
      crosspromoInterstitialWaterfall,
      crosspromoRewardedVideoWaterfall
    )

    val crosspromoConfig = CrosspromoConfiguration(
      status = statusCrossPromoDomain,
      openingOneTimeAd = openingOneTimeAdDomain,
      waterfalls = promoWaterfallsConfigurations
    )
    // A missing adsEnabled flag turns ads off.
    val adsEnabled = configurationResponse.adsEnabled ?: false

    // testModeStatus goes through the same active/inactive mapping, so any value other than
    // "active" leaves test mode INACTIVE.
    val testModeActive = getDomainStatusFrom(configurationResponse.testModeStatus ?: "")
    val publisherId = configurationResponse.publisherId ?: ""
    // The SDK publisher id is read from the response's applicationId field.
    val sdkPublisherId = configurationResponse.applicationId ?: ""

    val config = AdsConfig(
      adsEnabled = adsEnabled,
      testModeActive = testModeActive,
      publisherId = publisherId,
      sdkPublisherId = sdkPublisherId,
      sdkProvider = configurationResponse.sdkProvider ?: "brirarix",
      platform = Platform.ANDROID,
      mediaTypes = mediaTypesConfig,
      providers = configurationResponse.providers?.toProvidersConfiguration() ?: AdsProvidersConfigs(),
      waterfalls = waterfallsConfig,
      realTimeBidding = realTimeBiddingDomain,
      crossPromo = crosspromoConfig,
      loggingConfiguration = configurationResponse.sdkLogginConfiguration?.toDomain()
        ?: LoggingConfiguration(
          AdsStatus.INACTIVE,
          LogLevel.DEBUG
        )

    )

    return GetAdsConfigurationResponseSuccess(config)
  }

  /**
   * Has a null tracking id and empty entry and tag lists, and a fresh instance is built on each
   * call.
   */
  private fun emptyWaterfallConfiguration() =
    WaterfallConfiguration(
      null,
      emptyList(),
      emptyList()
    )

  /**
   * Fetches a fresh configuration, then answers whether the given config differs from the
   * repository. The fetch's success path saves the new config into adsConfigRepo before this
   * flatMap runs, so whatever isDifferentThatCurrent compares against already includes the fetched
   * config. A changed result carries the fetched config and an unchanged one carries the caller's
   * adsConfig. A failed fetch becomes a ConfigurationErrorResponse rather than a Single error.
   */
  override fun isLatest(adsConfig: AdsConfig): Single<ConfigChangedResponse> {

    return this.getAdsConfiguration()
      .flatMap { configResponse ->
        when (configResponse) {
          is GetAdsConfigurationResponseSuccess -> if (adsConfigRepo.isDifferentThatCurrent(adsConfig)) {
            Single.just(ConfigurationHasChangedResponse(configResponse.adsConfig))
          } else {
            Single.just(ConfigurationUnChangedResponse(adsConfig))
          }
          is GetAdsConfigurationResponseFail -> Single.just(ConfigurationErrorResponse(configResponse.error))
          else -> {
            // Reached only by a response subtype not listed above; throwing inside flatMap turns
            // it into an error on the returned Single.
            throw IllegalStateException("new added class should be handled here")
          }
        }
      }


  }

  /**
   * Each tracking method publishes one event on the bus. The two latency methods receive
   * milliseconds from ConfigurationResponseCallable's stopwatch.
   */
  private fun trackCadsRequestEvent() {
    eventBus.onNext(CadsRequestEvent())
  }

  internal fun trackCadsLatencySuccessEvent(latency: Long) {
    eventBus.onNext(CadsLatencySuccessEvent(latency))
  }

  /**
   * CadsLatencyFailedEvent takes the error first and the latency second, the reverse of this
   * method's parameters.
   */
  internal fun trackCadsLatencyFailedEvent(latency: Long, error: Throwable) {
    eventBus.onNext(CadsLatencyFailedEvent(error, latency))
  }

  internal fun sendCadsConfigReceivedEvent(adsConfig: AdsConfig) {
    eventBus.onNext(CadsConfigReceivedEvent(adsConfig))
  }


  /**
   * Only the exact lowercase "active" yields ACTIVE. "inactive", the empty string used for missing
   * values and any other text, such as "Active", all give INACTIVE.
   */
  private fun getDomainStatusFrom(status: String): AdsStatus {
    return when (status) {
      "active" -> AdsStatus.ACTIVE
      "inactive" -> AdsStatus.INACTIVE
      else -> AdsStatus.INACTIVE
    }
  }


  /**
   * A null trackingId stays null, while null entry and tag lists become empty. Entries missing an
   * id or a placement id are dropped.
   */
  private fun ConfigurationWaterfall.toDomain(): WaterfallConfiguration {
    return WaterfallConfiguration(
      trackingId = this.trackingId,
      entries = this.entries?.toDomainEntries() ?: emptyList(),
      tags = this.tags ?: emptyList()
    )
  }

  private fun ConfigurationBanner.toDomain(): BannersConfig {
    return BannersConfig(
      status = getDomainStatusFrom(this.status ?: ""),
      statusForPayingUser = getDomainStatusFrom(this.statusForPayingUser ?: ""),
      statusFirstSession = getDomainStatusFrom(this.statusFirstSession ?: ""),
      ignoreStopRotation = getDomainStatusFrom(this.ignoreStopRotation ?: ""),
      cacheTimeoutInMilliseconds = this.cacheTimeoutInMilliseconds ?: 60_000,
      timeBetweenReloadsInMilliseconds = this.timeBetweenReloadsInMilliseconds ?: 30_000
    )
  }

  private fun ConfigurationInterstitial.toDomain(): InterstitialsConfig {
    return InterstitialsConfig(
      status = getDomainStatusFrom(this.status ?: ""),
      statusForPayingUsers = getDomainStatusFrom(this.statusForPayingUsers ?: ""),
      statusForFirstSession = getDomainStatusFrom(this.statusFirstSession ?: ""),
      cacheTimeoutInMilliseconds = this.cacheTimeoutInMilliseconds ?: 60_000,
      minIntervalInMilliseconds = this.minIntervalInMilliseconds ?: 5_000,
      maxImpressionsPerSession = this.maxImpressionsPerSession ?: 100,
      cacheMaxRetries = this.maxCacheRetries ?: 0
    )
  }

  private fun ConfigurationRewardedVideo.toDomain(): RewardedVideosConfig {
    return RewardedVideosConfig(
      status = getDomainStatusFrom(this.status ?: ""),
      statusForPayingUser = getDomainStatusFrom(this.statusForPayingUser ?: ""),
      statusFirstSession = getDomainStatusFrom(this.statusFirstSession ?: ""),
      cacheTimeoutInMilliseconds = this.cacheTimeoutInMilliseconds ?: 60_000,
      maxCacheRetries = this.maxCacheRetries ?: 0
    )
  }

  /**
   * Fills one AdsProvidersConfigs by matching each entry's id against known provider names. Each
   * match overwrites its field, so when an id appears twice the later entry wins. Unknown ids are
   * logged as warnings and skipped. Fields missing from a provider's block default to empty
   * strings or an empty list.
   */
  fun List<ConfigurationResponseProviders>.toProvidersConfiguration(): AdsProvidersConfigs {
    val config = AdsProvidersConfigs()
    val logger = Logger(this, LoggingPackage.CONFIG)
    this.forEach {
      // A missing test mode becomes the empty string and so maps to INVALID.
      val providerTestModeTransformed = getDomainTestModeFrom(it.providerTestMode ?: "")
      when (it.id) {
        "applovin_mediation" -> {
          config.appLovinMediationConfig = AppLovinMediationConfig(
            id = AdsProvider.APPLOVIN_MEDIATION,
            testMode = providerTestModeTransformed,
            key = it.applovinMediation?.key ?: ""
          )
        }
        "adspot" -> {
          config.adSpotConfig = AdSpotConfig(
            id = AdsProvider.ADSPOT,
            testMode = providerTestModeTransformed,
            appId = it.adspot?.appId ?: "",
            interstitialPlacementId = it.adspot?.interstitialPlacementId ?: "",
            rewardedVideoPlacementId = it.adspot?.rewardedVideoPlacementId ?: ""
          )
        }
        "amazon" -> {
          // Missing slots fall back to empty interstitial and rewarded video ids.
          config.amazonConfig = AmazonConfig(
            id = AdsProvider.AMAZON,
            testMode = providerTestModeTransformed,
            appId = it.amazon?.appId ?: "",
            slots = it.amazon?.slots?.toDomain() ?: AmazonSlotsConfig("", "")
          )
        }
        "adcolony" -> {
          config.adColonyConfig = AdColonyConfig(
            id = AdsProvider.ADCOLONY,
            testMode = providerTestModeTransformed,
            appId = it.adcolony?.appId ?: "",
            zoneIds = it.adcolony?.zoneIds ?: emptyList(),
            interstitialZoneId = it.adcolony?.interstitialZoneID ?: "",
            rewardedVideoZoneId = it.adcolony?.rewardedVideoZoneID ?: ""
          )
        }
        "inmobi" -> {
          config.inmobiConfig = InMobiConfig(
            id = AdsProvider.INMOBI,
            testMode = providerTestModeTransformed,
            accountId = it.inmobi?.accountId ?: "",
            interstitialPlacement = it.inmobi?.interstitialPlacementId ?: ""
          )
        }
        "ironsource" -> {
          config.ironSourceConfig = IronSourceConfig(
            id = AdsProvider.IRONSOURCE,
            testMode = providerTestModeTransformed,
            appKey = it.ironsource?.appKey ?: ""
          )
        }
        "smaato" -> {
          config.smaatoConfig = SmaatoConfig(
            id = AdsProvider.SMAATO,
            testMode = providerTestModeTransformed,
            publisherId = it.smaato?.publisherId ?: ""
          )
        }
        "tapjoy" -> {
          // sdkKey is filled from the block's appKey and placementName from its appId.
          config.tapjoyConfig = TapjoyConfig(
            id = AdsProvider.TAPJOY,
            testMode = providerTestModeTransformed,
            sdkKey = it.tapjoy?.appKey ?: "",
            placementName = it.tapjoy?.appId ?: ""
          )
        }

        "tiktok" -> {
          // secret is filled from the block's appName.
          config.tikTokConfig = TikTokConfig(
            id = AdsProvider.TIKTOK,
            testMode = providerTestModeTransformed,
            appId = it.tiktok?.appId ?: "",
            secret = it.tiktok?.appName ?: ""
          )
        }
        "vungle" -> {
          config.vungleConfig = VungleConfig(
            id = AdsProvider.VUNGLE,
            testMode = providerTestModeTransformed,
            appId = it.vungle?.appId ?: ""
          )
        }

        "unityads" -> {
          // The Unity Ads game id is read from the block's appId.
          config.unityAds = UnityAdsConfig(
            id = AdsProvider.UNITYADS,
            testMode = providerTestModeTransformed,
            gameId = it.unityads?.appId ?: ""
          )

        }
        "admob" -> {
          // AdMob, MyTarget and Facebook entries carry only an id and the test mode.
          config.adMobConfig = AdMobConfig(
            id = AdsProvider.ADMOB,
            testMode = providerTestModeTransformed
          )
        }
        "fyber" -> {
          config.fyberConfig = FyberConfig(
            id = AdsProvider.FYBER,
            testMode = providerTestModeTransformed,
            appId = it.fyber?.appId ?: ""
          )
        }
        "mopub" -> {
          config.mopubConfig = MoPubConfig(
            id = AdsProvider.MOPUB,
            testMode = providerTestModeTransformed,
            adUnit = it.mopub?.adUnit ?: ""
          )
        }
        "mytarget" -> {
          config.myTargetConfig = MyTargetConfig(
            id = AdsProvider.MYTARGET,
            testMode = providerTestModeTransformed
          )
        }
        "facebook" -> {
          config.facebookConfig = FacebookConfig(
            id = AdsProvider.FACEBOOK,
            testMode = providerTestModeTransformed
          )
        }
        "mintegral" -> {
          config.mintegralConfig = MintegralConfig(
            id = AdsProvider.MINTEGRAL,
            testMode = providerTestModeTransformed,
            appKey = it.mintegral?.appKey ?: "",
            appId = it.mintegral?.appId ?: ""
          )
        }
        "applovin" -> {
          config.appLovinConfig = AppLovinConfig(
            id = AdsProvider.APPLOVIN,
            testMode = providerTestModeTransformed,
            key = it.applovin?.key ?: ""
          )
        }
        "chartboost" -> {
          config.chartboostConfig = ChartboostConfig(
            id = AdsProvider.CHARTBOOST,
            testMode = providerTestModeTransformed,
            appId = it.chartboost?.appId ?: "",
            signature = it.chartboost?.signature ?: ""
          )
        }
        else -> {
          // The whole DTO is logged, so the unrecognised id and its data can be inspected.
          logger.warning(
            "received unknown provider from cads",
            mapOf(
              "type" to LogType.CADS,
              "provider" to it
            )
          )
        }
      }
    }
    return config
  }


  /**
   * Matching is exact and case-sensitive. Unrecognised values, including the empty string used for
   * a missing mode, give INVALID.
   */
  private fun getDomainTestModeFrom(providerTestMode: String): AdsProviderTestMode {
    return when (providerTestMode) {
      "timeout" -> AdsProviderTestMode.TIMEOUT
      "fill" -> AdsProviderTestMode.FILL
      "no_fill" -> AdsProviderTestMode.NO_FILL
      else -> AdsProviderTestMode.INVALID
    }
  }

  /**
   * Any unrecognised level gives NONE. A missing level never reaches here as null, because the
   * caller substitutes "debug".
   */
  private fun getLogLevelFrom(level: String): LogLevel {
    return when (level) {
      "info" -> LogLevel.INFO
      "debug" -> LogLevel.DEBUG
      "error" -> LogLevel.ERROR
      "trace" -> LogLevel.TRACE
      "warning" -> LogLevel.WARNING
      "critical" -> LogLevel.CRITICAL
      else -> LogLevel.NONE
    }
  }

  /**
   * With both fields null this yields INACTIVE at DEBUG, the same as the service's fallback when
   * the logging section is absent.
   */
  private fun ConfigurationResponseSdkLogging.toDomain(): LoggingConfiguration {
    return LoggingConfiguration(
      status = getDomainStatusFrom(this.status ?: ""),
      level = getLogLevelFrom(this.level ?: "debug")
    )
  }

  /**
   * Invalid providers are removed rather than failing the whole mapping, and an empty input gives
   * an empty list.
   */
  private fun List<ConfigurationRealTimeBiddingProvider>.toRtbProvidersConfiguration(): List<RtbAdProvider> {
    return this.mapNotNull { it.toRtbAdProvider() }
  }

  /**
   * All three of id, providerApplicationID and placements must be present, and the null checks let
   * them be passed on as non-null values. Placements inside a kept provider are filtered again, so
   * a provider can survive with an empty placement list.
   */
  private fun ConfigurationRealTimeBiddingProvider.toRtbAdProvider(): RtbAdProvider? {
    if (this.id != null && this.providerApplicationID != null && this.placements != null) {
      return RtbAdProvider(
        id = this.id,
        providerApplicationID = this.providerApplicationID,
        placements = this.placements.toAdPlacements()
      )
    }
    return null
  }

  private fun List<ConfigurationPlacement>.toAdPlacements(): List<AdPlacement> {
    return this.mapNotNull { it.toAdPlacement() }
  }

  /**
   * Requires both id and mediaType, and the media type is translated by getAdTypeFrom.
   */
  private fun ConfigurationPlacement.toAdPlacement(): AdPlacement? {
    if (this.id != null && this.mediaType != null) {
      return AdPlacement(
        id = this.id,
        adType = getAdTypeFrom(this.mediaType)
      )
    }
    return null
  }

  private fun List<ConfigurationEntry>.toDomainEntries(): List<WaterfallConfigurationEntry> {
    return this.mapNotNull { it.toWaterfallConfigurationEntry() }
  }

  /**
   * Entries without an id or a placement id are skipped, so a waterfall of three entries where one
   * lacks placementId maps to two.
   */
  private fun ConfigurationEntry.toWaterfallConfigurationEntry(): WaterfallConfigurationEntry? {
    if (this.id != null && this.placementId != null) {
      return WaterfallConfigurationEntry(id = this.id, placementId = this.placementId)
    }
    return null
  }


  /**
   * Missing slot ids become empty strings.
   */
  private fun AmazonSlotsDTO.toDomain(): AmazonSlotsConfig =
    AmazonSlotsConfig(interstitial = this.interstitial ?: "", rewardedVideo = this.rewardedVideo ?: "")

  /**
   * The when is exhaustive over ConfigurationMediaType with no else branch, so adding a constant
   * to that enum fails compilation here until it is mapped.
   */
  private fun getAdTypeFrom(mediaType: ConfigurationMediaType): AdType {
    return when(mediaType) {
      ConfigurationMediaType.BANNER -> AdType.BANNER
      ConfigurationMediaType.INTERSTITIAL -> AdType.INTERSTITIAL
      ConfigurationMediaType.REWARDED_VIDEO -> AdType.REWARDED_VIDEO
    }
  }

}
