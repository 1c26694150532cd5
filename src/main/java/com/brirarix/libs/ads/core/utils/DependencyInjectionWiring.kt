/*
 * Builds and connects the ad SDK's collaborators from the configuration, session, event bus,
 * timer, consent flags and listener repository passed to the constructor. Creating an instance has
 * side effects: the init block starts analytics logging, the Logger, the shared Waterfalls object,
 * the recache service and the exchange event listener, then builds the banner rotation service.
 * Most other collaborators are lazy, so each is created on first use and then shared by everything
 * reached through the same wiring instance. Callers afterwards read initializer to get a Start
 * that runs the initialization steps, and call getDisplayAdService to build fullscreen ad
 * displayers.
 */
package com.brirarix.libs.ads.core.utils

import com.brirarix.libs.ads.core.actions.DisplayBannerAd
import com.brirarix.libs.ads.core.actions.DisplayFullscreenAd
import com.brirarix.libs.ads.core.actions.InitializeEventListeners
import com.brirarix.libs.ads.core.actions.InitializeProviders
import com.brirarix.libs.ads.core.actions.Start
import com.brirarix.libs.ads.core.delivery.ExchangeEventsListener
import com.brirarix.libs.ads.core.delivery.NotifyToClientListeners
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.DoCacheWaterfallDefinition
import com.brirarix.libs.ads.core.domain.GlobalErrorHandler
import com.brirarix.libs.ads.core.domain.InitializeWaterfalls
import com.brirarix.libs.ads.core.domain.InternetConnectionService
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.Waterfalls
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsLogger
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsParamsMapper
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.auctions.EnhancedWaterfallWithAuction
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.InitializeAuctions
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.banner.BannerRotationService
import com.brirarix.libs.ads.core.domain.banner.InitializeBannersRotationService
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigSource
import com.brirarix.libs.ads.core.domain.configuration.InitializeConfigurationReloader
import com.brirarix.libs.ads.core.domain.events.DomainEventNotifier
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.domain.policies.AdPoliciesRepository
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.providers.ProviderServiceLocatorImplementation
import com.brirarix.libs.ads.core.domain.regulations.Regulation
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentServiceImplementation
import com.brirarix.libs.ads.core.domain.regulations.RegulationsConsentStatusRepositoryImplementation
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatusRepository
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallService
import com.brirarix.libs.ads.core.domain.waterfalls.RecacheService
import com.brirarix.libs.ads.core.infrastructure.AndroidInternetConnectionService
import com.brirarix.libs.ads.core.infrastructure.DefaultUUIDGenerator
import com.brirarix.libs.ads.core.infrastructure.auction.ExchangeAPI
import com.brirarix.libs.ads.core.infrastructure.auction.HTTPExchangeClient
import com.brirarix.libs.ads.core.infrastructure.auction.HTTPExchangeService
import com.brirarix.libs.ads.core.infrastructure.context.DeliveryContext
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingVerbosityResolver
import com.brirarix.libs.ads.core.infrastructure.policies.AdsDisabledPolicy
import com.brirarix.libs.ads.core.infrastructure.providers.ProviderFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Constructor inputs are only stored here; gdprConsentStatus and coppaConsentStatus end up in the
 * consent map, initialPolicies defaults to an empty list and gets the ads-disabled policy
 * appended, and initializeConfigurationReloader is only forwarded to Start.
 */
internal class DependencyInjectionWiring(
    private val adsConfig: AdsConfig,
    private val sessionService: SessionService,
    private var initializeConfigurationReloader: InitializeConfigurationReloader,
    val analyticsRepository: AnalyticsRepository,
    private val adsConfigSource: AdsConfigSource,
    private val eventBus: EventBus,
    private val timer: Timer,
    private val gdprConsentStatus: Boolean,
    private val coppaConsentStatus: Boolean,
    private val initialPolicies: List<AdPolicy> = listOf(),
    private val externalListenersRepository: AdListenersRepository,
    private val deviceInfoService: DeviceInfoService
) {

    /**
     * Built from DeliveryContext.context and a fixed key string; it is first forced inside init
     * when Logger.start receives it, so DeliveryContext must already hold a context at
     * construction time.
     */
    private val loggingVerbosityResolver by lazy {
        LoggingVerbosityResolver(DeliveryContext.context, "BriraRixVerboseLogging")
    }

    private val realTimeBiddingLogger by lazy {
        RealTimeBiddingLogger(eventBus)
    }

    /**
     * Public so outside code shares the same instance that Waterfalls.start and InitializeAuctions
     * receive.
     */
    val doCacheWaterfallDefinition: DoCacheWaterfallDefinition by lazy {
        DoCacheWaterfallDefinition(eventBus, timer)
    }

    private val connectionService: InternetConnectionService by lazy {
        AndroidInternetConnectionService(DeliveryContext.context)
    }

    /**
     * Refers to policyComplianceService, which is declared further down; that works only because
     * both are lazy and resolved on first access rather than in declaration order.
     */
    private val mergeWaterfallService by lazy {
        MergeWaterfallService(Waterfalls, policyComplianceService, adsConfig)
    }

    private val cacheRoutineStatusRepository by lazy {
        CacheRoutineStatusRepository()
    }

    private val uuidGenerator: UUIDGenerator by lazy {
        DefaultUUIDGenerator()
    }

    private val adsDisabledPolicy by lazy {
        AdsDisabledPolicy(sessionService, timer)
    }

    private val regulationsConsentStatusRepository: RegulationsConsentStatusRepositoryImplementation by lazy {
        RegulationsConsentStatusRepositoryImplementation()
    }

    /**
     * Uses the same ProviderFactory.providers list that InitializeProviders receives, so lookup
     * and initialization see one provider set.
     */
    private val providerServiceLocator by lazy {
        ProviderServiceLocatorImplementation(ProviderFactory.providers, adsConfig)
    }

    /**
     * Maps each Regulation key to the constructor flag; for example gdprConsentStatus = true and
     * coppaConsentStatus = false give hasGDPRConsent to true and isApplicationChildDirected to
     * false.
     */
    private val regulationsConsentService: RegulationConsentService by lazy {
        RegulationConsentServiceImplementation(
            mapOf(
                Regulation.hasGDPRConsent to gdprConsentStatus,
                Regulation.isApplicationChildDirected to coppaConsentStatus
            ),
            providerServiceLocator, regulationsConsentStatusRepository
        )
    }

    private val policyComplianceService by lazy {
        PolicyComplianceService(adPoliciesRepository)
    }

    /**
     * The ads-disabled policy is appended after the caller's policies, so with the default empty
     * list the repository holds exactly that one policy.
     */
    val adPoliciesRepository: AdPoliciesRepository by lazy {
        AdPoliciesRepository(initialPolicies + adsDisabledPolicy)
    }

    /**
     * Eager rather than lazy: Kotlin runs property initializers and the init block in textual
     * order, so this logger exists before init calls start on it.
     */
    private val analyticsLogger = AnalyticsLogger(
        analyticsRepository,
        eventBus.asObservable(),
        AnalyticsParamsMapper(
            deviceInfoService,
            sessionService,
            adsConfigSource,
            adsConfig,
            timer
        )
    )

    /**
     * These four have no initializer and are assigned in the init block; reading any of them
     * before that assignment would see an unset value.
     */
    private val exchangeService: ExchangeService
    private val recacheService: RecacheService
    private val exchangeEventsListener: ExchangeEventsListener
    var bannerRotationService: BannerRotationService

    private val initializeProviders by lazy {
        InitializeProviders(
            ProviderFactory.providers,
            DeliveryContext.context,
            adsConfig,
            realTimeBiddingLogger,
            regulationsConsentService,
            sessionService
        )
    }

    private val initializeWaterfalls by lazy {
        InitializeWaterfalls(Waterfalls.waterfalls)
    }

    /**
     * Reads exchangeService, which is only assigned in init; being lazy and private, it is first
     * evaluated through initializer, after construction has finished.
     */
    private val initializeAuctions by lazy {
        InitializeAuctions(
            deviceInfoService,
            exchangeService,
            adsConfig,
            ProviderFactory.realTimeBiddingProviders,
            timer,
            doCacheWaterfallDefinition,
            sessionService,
            regulationsConsentService,
            uuidGenerator,
            eventBus
        )
    }

    /**
     * Captures the current bannerRotationService on first access; reassigning the public var
     * afterwards does not change the service this step holds.
     */
    private val initializeBannersRotationService by lazy {
        InitializeBannersRotationService(bannerRotationService)
    }

    private val initializeEventListeners by lazy {
        InitializeEventListeners(
            NotifyToClientListeners(eventBus.asObservable(), externalListenersRepository)
        )
    }

    /**
     * The order matters: exchangeService is assigned before the exchange listener and banner
     * service that receive it, and Waterfalls.start runs before anything reads Waterfalls'
     * waterfalls or auctions.
     */
    init {
        // The created handler is not stored; any effect comes from its construction with the event
        // bus.
        createGlobalErrorHandler()
        analyticsLogger.start()
        Logger.start(analyticsRepository, sessionService, adsConfig, loggingVerbosityResolver)
        exchangeService = createExchangeService(adsConfig)
        Waterfalls.start(
            adsConfig,
            doCacheWaterfallDefinition,
            policyComplianceService,
            cacheRoutineStatusRepository,
            eventBus,
            timer,
            uuidGenerator
        )

        recacheService = RecacheService(eventBus.asObservable(), Waterfalls)
        recacheService.start()

        exchangeEventsListener = createExchangeEventsListener()
        // The subscription returned by subscribe() is handed to RxUtils.addToSubscriptions rather
        // than kept on this object.
        RxUtils.addToSubscriptions(exchangeEventsListener.start().subscribe())

        // Built last because it reads Waterfalls.bannersWaterfall and exchangeService, both
        // prepared by the earlier steps.
        bannerRotationService = createBannerRotationService()
    }

    /**
     * Exposes the event bus itself under the DomainEventNotifier type, so notifications go to the
     * same bus every service here listens on.
     */
    val domainEventNotifier: DomainEventNotifier
        get() {
            return eventBus
        }

    private fun createGlobalErrorHandler() {
        GlobalErrorHandler(eventBus)
    }

    /**
     * Builds a new DisplayFullscreenAd on each call; the merge service defaults to the shared lazy
     * one. For example, AdType.REWARDED_VIDEO goes to createDisplayRewardedAd, which pairs the
     * rewarded waterfall with the rewarded video auction.
     */
    fun getDisplayAdService(
        adType: AdType,
        mergeWaterfallService: MergeWaterfallService = this.mergeWaterfallService
    ): DisplayFullscreenAd = when (adType) {
        AdType.INTERSTITIAL -> createDisplayInterstitialAd(mergeWaterfallService)
        AdType.REWARDED_VIDEO -> createDisplayRewardedAd(mergeWaterfallService)
        else -> error("implement this")
    }

    /**
     * Each read constructs a new Start, but the steps inside are lazy properties, so repeated
     * reads hand out the same step instances.
     */
    val initializer: Start
        get() {
            return Start(
                initializeWaterfalls,
                initializeAuctions,
                initializeProviders,
                initializeConfigurationReloader,
                initializeEventListeners,
                initializeBannersRotationService
            )
        }

    private fun createExchangeEventsListener(): ExchangeEventsListener =
        ExchangeEventsListener(
            eventBus.asObservable(),
            deviceInfoService,
            sessionService,
            exchangeService,
            adsConfig,
            timer,
            regulationsConsentService
        )

    /**
     * Wraps the Retrofit API in an HTTP client and that in the service, so callers only see the
     * ExchangeService type.
     */
    private fun createExchangeService(adsConfig: AdsConfig): ExchangeService {

        val client = HTTPExchangeClient(
            createExchangeApi(adsConfig)
        )

        return HTTPExchangeService(client)
    }

    private fun createExchangeApi(adsConfig: AdsConfig): ExchangeAPI {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("battletanks.brirarix.exchange.url", "https://${exchangeHostOrDefault(adsConfig.realTimeBiddingConfiguration.exchangeHost)}"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(createHTTPClient())
            .build()
            .create(ExchangeAPI::class.java)
    }

    /**
     * Connect, read and write timeouts all use the same millisecond constant.
     */
    private fun createHTTPClient(): OkHttpClient {

        return OkHttpClient.Builder()
            .connectTimeout(Constants.DEFAULT_HTTP_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
            .readTimeout(Constants.DEFAULT_HTTP_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
            .writeTimeout(Constants.DEFAULT_HTTP_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
            .build()
    }

    private fun exchangeHostOrDefault(exchangeHost: String): String {
        return if (exchangeHost.isBlank()) "exchange.adsdk.example:443" else exchangeHost
    }

    /**
     * Waterfalls.bannersWaterfall goes both to the DisplayBannerAd and to the rotation service,
     * and the event bus is passed both directly and as an observable.
     */
    private fun createBannerRotationService(): BannerRotationService {
        return BannerRotationService(
            adsConfig,
            DisplayBannerAd(
                Waterfalls.bannersWaterfall,
                eventBus,
                timer,
                exchangeService,
                adsConfig,
                sessionService,
                deviceInfoService,
                policyComplianceService,
                regulationsConsentService
            ),
            policyComplianceService,
            eventBus,
            Waterfalls.bannersWaterfall,
            uuidGenerator,
            timer,
            eventBus.asObservable()
        )
    }

    /**
     * Pairs the interstitial waterfall with the interstitial auction and passes that auction again
     * on its own; the remaining collaborators are the shared lazy or init-built instances.
     */
    private fun createDisplayInterstitialAd(service: MergeWaterfallService): DisplayFullscreenAd {
        return DisplayFullscreenAd(
            EnhancedWaterfallWithAuction(
                Waterfalls.interstitialWaterfall,
                Waterfalls.interstitialAuction
            ),
            Waterfalls.interstitialAuction,
            eventBus,
            uuidGenerator,
            timer,
            exchangeService,
            adsConfig,
            connectionService,
            sessionService,
            deviceInfoService,
            policyComplianceService,
            service,
            cacheRoutineStatusRepository,
            regulationsConsentService
        )
    }

    /**
     * Follows the same pattern as createDisplayInterstitialAd, but uses the rewarded waterfall and rewarded
     * video auction.
     */
    private fun createDisplayRewardedAd(service: MergeWaterfallService): DisplayFullscreenAd {
        return DisplayFullscreenAd(
            EnhancedWaterfallWithAuction(
                Waterfalls.rewardedWaterfall,
                Waterfalls.rewardedVideoAuction
            ),
            Waterfalls.rewardedVideoAuction,
            eventBus,
            uuidGenerator,
            timer,
            exchangeService,
            adsConfig,
            connectionService,
            sessionService,
            deviceInfoService,
            policyComplianceService,
            service,
            cacheRoutineStatusRepository,
            regulationsConsentService
        )
    }

    /**
     * Returns the same lazily built consent service used by providers, auctions and ad displayers.
     */
    val regulationsConsentStatusService: RegulationConsentService
        get() {
            return regulationsConsentService
        }
}
