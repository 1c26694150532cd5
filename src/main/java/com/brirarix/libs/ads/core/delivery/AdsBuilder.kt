/*
 * Assembles the ads SDK: the constructor sets the shared context, device info, lifecycle notifier
 * and analytics logger, build returns an SdkProxy, and loadProxyAndInitialize fetches
 * configuration and installs a freshly wired AdsController as the proxy's delegate. If the fetch
 * fails, the configuration last stored on disk is used. reloadProxy repeats the rebuild with any
 * config. build must run before loadProxyAndInitialize or reloadProxy, because both dereference
 * sdkProxy with !!. The policies, reloader and listener repository held here are read each time a
 * controller is wired, so they carry over every reload.
 */
package com.brirarix.libs.ads.core.delivery

import android.content.Context

import androidx.lifecycle.ProcessLifecycleOwner

import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigFallbackRepo
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigSource
import com.brirarix.libs.ads.core.domain.configuration.CadsAnalyticsLogger
import com.brirarix.libs.ads.core.domain.configuration.CadsBaseParamsAnalyticsMapper
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationReloaderService
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationService
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseFail
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseSuccess
import com.brirarix.libs.ads.core.domain.configuration.InitializeConfigurationReloader
import com.brirarix.libs.ads.core.domain.events.CadsConfigReceivedEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.lifecycle.LifecycleListener
import com.brirarix.libs.ads.core.domain.lifecycle.LifecycleNotifier
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.context.DeliveryContext
import com.brirarix.libs.ads.core.infrastructure.device.AndroidDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.CachingDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.LocationService
import com.brirarix.libs.ads.core.infrastructure.device.ReachabilityService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.providers.ProviderFactory
import com.brirarix.libs.ads.core.utils.DependencyInjectionWiring

import io.reactivex.Completable
import io.reactivex.Single

/**
 * Builder to configure the BriraRix Ads SDK
 */
class AdsBuilder(
    private val configurationService: ConfigurationService,
    private val sessionService: SessionService,
    private val adsConfigFallbackRepo: AdsConfigFallbackRepo,
    private val eventBus: EventBus,
    private val timer: Timer,
    private val gdprConsentStatus: Boolean,
    private val coppaConsentStatus : Boolean,
    private var context: Context,
    private val deviceInfoServiceStub: DeviceInfoService? = null,
    private val analyticsRepository: AnalyticsRepository,
    private val lifecycleListener: LifecycleListener
) {
    /**
     * Null until configurationReloader() is called; it is read when buildSdk wires the controller,
     * so it must be set before that to take effect.
     */
    private var configurationReloader: ConfigurationReloaderService? = null

    /**
     * Starts as the disabled config and is replaced by loadProxyAndInitialize and again inside
     * buildSdk; appliedConfig exposes whatever was set last.
     */
    private var adsConfig: AdsConfig = AdsConfig.disabledConfig()
    /**
     * Stays unknown until the first load; it is then cads for a fetched config or localDisk for
     * the stored fallback.
     */
    private var adsConfigSource: AdsConfigSource = AdsConfigSource.unknown
    private var policies: List<AdPolicy> = mutableListOf()

    /**
     * Set only by build(); reloadProxy throws NullPointerException if it is still null.
     */
    private var sdkProxy: SdkProxy? = null

    val appliedConfig : AdsConfig
        get() = this.adsConfig

    /**
     * Created once and handed to the proxy and to every AdsController, so external listeners
     * survive proxy reloads.
     */
    private val externalListenersRepository: AdListenersRepository by lazy { AdListenersRepository() }

    /**
     * Any of these three still null at build time gets a default listener in DeliveryContext.
     */
    private var bannerListener: BannerEventListener? = null
    private var interstitialEventListener: InterstitialEventListener? = null
    private var rewardedEventListener: RewardedEventListener? = null

    private val deviceInfoService: DeviceInfoService

    /**
     * A getter, so every access creates a new InitializeConfigurationReloader with the reloader
     * current at that moment.
     */
    private val initializeConfigurationReloader: InitializeConfigurationReloader
        get() = InitializeConfigurationReloader(configurationReloader, this)

    /**
     * The order matters: DeliveryContext.context must be set before the device info service reads
     * it, and deviceInfoService must be assigned before the analytics logger is configured.
     */
    init {
        DeliveryContext.context = context
        // A supplied stub replaces the Android-backed caching service entirely.
        deviceInfoService = deviceInfoServiceStub ?: cachingDeviceInfoService()
        registerLifecycleNotifier()
        configureCadsAnalyticsLogger()
    }

    fun configurationReloader(configurationReloaderService: ConfigurationReloaderService): AdsBuilder {
        this.configurationReloader = configurationReloaderService
        return this
    }

    fun withPolicies(policies: List<AdPolicy>): AdsBuilder {
        this.policies = policies
        return this
    }

    fun reloadProxy(adsConfig: AdsConfig, adsConfigSource: AdsConfigSource): Completable {
        // The old delegate is stopped at call time, before anything is subscribed; if building the
        // new SDK then fails, the proxy is left stopped.
        sdkProxy!!.stop()

        return initializeSdk(adsConfig, adsConfigSource)
            .flatMapCompletable {
                it.start()
                it.stopDuringConsoleDebugging()
                sdkProxy!!.delegate = it
                Completable.complete()
            }
    }

    fun loadProxyAndInitialize(): Completable {
        // Success stores the fetched config under "1.1.0" and marks it cads; failure reads the
        // copy stored under that same key, publishes it as CadsConfigReceivedEvent and marks it
        // localDisk. Both keys must change together.
        return configurationService.getAdsConfiguration().flatMapCompletable { res ->
            val (adsConfig, adsConfigSource: AdsConfigSource) = when (res) {
                is GetAdsConfigurationResponseSuccess -> {
                    adsConfigFallbackRepo.store("1.1.0", res.adsConfig)
                    Pair(res.adsConfig, AdsConfigSource.cads)
                }
                is GetAdsConfigurationResponseFail -> {
                    Pair(adsConfigFallbackRepo.get("1.1.0").also { eventBus.onNext(CadsConfigReceivedEvent(it)) }, AdsConfigSource.localDisk)
                }
                // Every response type needs its own case above
                else -> error("if you are reading this, then you should extend this when-case with the new class that was added")
            }
            // Saved before the rebuild, so appliedConfig shows the new config even if reloadProxy
            // then fails.
            this.adsConfig = adsConfig
            this.adsConfigSource = adsConfigSource
            reloadProxy(this.adsConfig, this.adsConfigSource)
        }
    }

    private fun initializeSdk(adsConfig: AdsConfig, adsConfigSource: AdsConfigSource): Single<BriraRixAdsSdk> {
        // The second flatMap passes the built SDK through unchanged.
        return Single.just(adsConfig)
            .flatMap { buildSdk(it, adsConfigSource) }
            .flatMap { sdk -> Single.just(sdk) }
    }

    private fun buildSdk(adsConfig: AdsConfig, adsConfigSource: AdsConfigSource): Single<BriraRixAdsSdk> {
        // fromCallable waits for subscription to do the wiring and turns any exception thrown
        // while wiring into an error of the Single. Each build makes a new wiring, so successive
        // controllers share only what this builder passes in.
        return Single.fromCallable {
            this.adsConfig = adsConfig
            val wiring = DependencyInjectionWiring(
                    adsConfig = adsConfig,
                    sessionService = sessionService,
                    initializeConfigurationReloader = initializeConfigurationReloader,
                    analyticsRepository = analyticsRepository,
                    adsConfigSource = adsConfigSource,
                    eventBus = eventBus,
                    timer = timer,
                    gdprConsentStatus = gdprConsentStatus,
                    coppaConsentStatus = coppaConsentStatus,
                    initialPolicies = policies,
                    externalListenersRepository = externalListenersRepository,
                    deviceInfoService = deviceInfoService
            )

            // The interstitial and rewarded services are passed as lambdas, so getDisplayAdService
            // runs only when the controller calls them.
            AdsController(
                    wiring.bannerRotationService,
                    { wiring.getDisplayAdService(AdType.INTERSTITIAL) },
                    { wiring.getDisplayAdService(AdType.REWARDED_VIDEO) },
                    wiring.initializer,
                    sessionService,
                    wiring.regulationsConsentStatusService,
                    externalListenersRepository,
                    wiring.adPoliciesRepository,
                    wiring.analyticsRepository
            )
        }
    }


    /**
     * The proxy is returned at once; it gets a working delegate only after loadProxyAndInitialize
     * completes. Calling build again replaces sdkProxy, so later reloads target only the newest
     * proxy.
     */
    fun build(): BriraRixAdsSdk {
        registerListenersOrSetADefaultOne()

        sdkProxy = SdkProxy(this, externalListenersRepository)

        return sdkProxy!!
    }

    private fun registerListenersOrSetADefaultOne() {
        DeliveryContext.bannerListener = bannerListener ?: DefaultBannerListener()
        DeliveryContext.interstitialEventListener = interstitialEventListener ?: DefaultInterstitialListener()
        DeliveryContext.rewardedEventListener = rewardedEventListener ?: DefaultRewardedListener()
    }

    private fun cachingDeviceInfoService(): CachingDeviceInfoService {
        return CachingDeviceInfoService(androidDeviceInfoService(), 3000L)

    }

    /**
     * Location and reachability are built from DeliveryContext.context, which init sets before
     * this runs.
     */
    private fun androidDeviceInfoService(): DeviceInfoService {
        return AndroidDeviceInfoService(
            context = DeliveryContext.context,
            locationService = LocationService(),
            reachabilityService = ReachabilityService(DeliveryContext.context)
        )
    }

    private fun configureCadsAnalyticsLogger() {
        // Created and started once from init, with the event bus stream as input and base
        // parameters drawn from device info, timer and session; the instance is not kept in a
        // field.
        CadsAnalyticsLogger(
            analyticsRepository = analyticsRepository,
            observableEvents = eventBus.asObservable(),
            cadsBaseParamsAnalyticsMapper = CadsBaseParamsAnalyticsMapper(
                deviceInfoService = deviceInfoService,
                timer = timer,
                sessionService = sessionService
            )
        ).start()
    }

    private fun registerLifecycleNotifier() {
        // Only providers already in ProviderFactory.providers when this builder is constructed are
        // included, together with the passed lifecycleListener.
        val providers =
            ProviderFactory.providers.values.filterIsInstance<LifecycleListener>()
        // Registered as an observer of the whole process lifecycle; the event bus is passed in as
        // its domain events notifier.
        LifecycleNotifier(listeners = providers + lifecycleListener, domainEventsNotifier = eventBus)
            .also(ProcessLifecycleOwner.get().lifecycle::addObserver)
    }
}
