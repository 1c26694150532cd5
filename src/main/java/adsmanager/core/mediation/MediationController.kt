/*
 * Connects one mediation adapter to the full-screen cache controllers, the optional banner
 * controller and the show strategies, and answers the ads layer's load, show, readiness and debug
 * queries. initialize() runs in a fixed order: it stores the config, reads the WebView user agent,
 * starts APS, builds or looks up the adapter, resolves the cache config, and then creates the
 * interstitial and rewarded controllers, the banner controller and three strategies that share
 * those controllers. Until initialize() finishes, the nullable fields stay null. In that state
 * queries answer false, null or empty, load calls throw, and showFullScreenAd reports
 * MediationNotInitialized through its callback. A config change is passed to every component built
 * at init, and a show uses the most profitable strategy that evaluates successfully.
 */
package adsmanager.core.mediation

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdStrategyBlocks
import adsmanager.core.configuration.InterstitialPlacementConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.RewardedPlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.EcpmMultiplierCalculator
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IEcpmMultiplierCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.LoadTimelineRecorder
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.mediation.aps.ApsController
import adsmanager.core.mediation.forceclose.ForceCloseController
import adsmanager.core.mediation.headless.HeadlessMediationAdapter
import adsmanager.core.mediation.strategies.AdStrategy
import adsmanager.core.mediation.strategies.BackToBackAdStrategy
import adsmanager.core.mediation.strategies.DefaultAdStrategy
import adsmanager.core.mediation.strategies.IFullScreenAdStrategy
import adsmanager.core.mediation.strategies.SwapAdStrategy
import adsmanager.core.mediation.wildMediation.WildMediationAdapter
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.WildLogger
import android.app.Activity
import android.webkit.WebSettings
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.ServiceLoader
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Collaborators are injected, and most have defaults. Both default scopes use a SupervisorJob, so
 * one failed child coroutine does not cancel its siblings. The default factory list comes from
 * ServiceLoader through the interface's own class loader. The default activity tracker is built on
 * the given activity's application.
 */
@Suppress("TooManyFunctions")
class MediationController(
    private val platformWrapper: IPlatformWrapper,
    private val adsAnalytics: IAnalyticsReporter,
    private val activity: Activity,
    private val memoryMonitor: IMemoryMonitor,
    private val bidFloorCalculator: IBidFloorCalculator,
    private val ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
    private val canShowBanner: () -> AdError?,
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry,
    private val uiScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    internal val asyncScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val lifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get(),
    private val mediationFactories: List<IWildMediationAdapterFactory> =
        ServiceLoader
            .load(IWildMediationAdapterFactory::class.java, IWildMediationAdapterFactory::class.java.classLoader)
            .toList(),
    internal val forceCloseController: ForceCloseController = ForceCloseController(),
    private val currentActivityTracker: CurrentActivityTracker =
        CurrentActivityTracker(activity.application)
) : IMediationController {
    /**
     * Set in initialize() and handed unchanged to both cache controllers, the banner controller
     * and every strategy.
     */
    private var adsDelegate: IAdsDelegate? = null
    /**
     * Null until initialize() has created it. onConfigurationChanged, trackAppEvent and the load
     * calls use this null as their "not initialized" check.
     */
    private var mediationAdapter: IWildMediationAdapter? = null
    /**
     * Built in initialize() from the same resolved cache config as the interstitial controller,
     * and shared by reference with all three strategies.
     */
    internal var rewardedController: WildFullScreenAdCacheController? = null
    internal var interstitialController: WildFullScreenAdCacheController? = null
    /**
     * Only read when building MediationAdapterDeps for a factory adapter, so it must be set before
     * initialize() to reach that adapter.
     */
    private var metadata: IWildAdsMetadata? = null
    /**
     * Replaced on every config change. The placement-level readiness checks read it to decide
     * fallback and swap.
     */
    private var adsConfig: WildAdsConfig? = null
    /**
     * Non-null once the default user agent has been read; preInitializeWebView returns early from
     * then on.
     */
    private var userAgent: String? = null
    /**
     * Created before the mediation adapter, because factory-built adapters receive it in their
     * deps.
     */
    private var apsController: ApsController? = null
    internal var bannerController: BannerController? = null
    /**
     * Last positions passed to showBanner, cleared by hideBanner. initialize() reads it so that a
     * request made before init can be replayed.
     */
    private var bannerPreferredPositions: BannerPositions? = null
    /**
     * One strategy per AdStrategy key. Insertion order DEFAULT, SWAP_AD, BACK_TO_BACK_ADS is also
     * the iteration order.
     */
    private var adStrategies: Map<AdStrategy, IFullScreenAdStrategy>? = null
    /**
     * Set when startCachingVideoAds arrives before any controller exists, so initialize() can
     * start caching once the controllers are built.
     */
    private var videoCachingRequestedBeforeInit = false
    /**
     * A single recorder registered as load listener on both controllers, so getLoadTimeline merges
     * interstitial and rewarded events.
     */
    private val loadTimelineRecorder = LoadTimelineRecorder()

    init {
        // Lifecycle observers must be added on the main thread, so the registration is launched on
        // the Main-backed uiScope instead of running inline in the constructor.
        uiScope.launch {
            lifecycleOwner.lifecycle.addObserver(ImpressionSessionTracker)
        }
    }

    override fun setMetadata(metadata: IWildAdsMetadata) {
        this.metadata = metadata
    }

    /**
     * Throws MediationNotAvailable when no factory matches the configured mediation. In that case
     * only APS and the stored config and delegate have been set up.
     */
    @Throws(AdError.MediationNotAvailable::class)
    override suspend fun initialize(
        adsConfig: WildAdsConfig,
        adsDelegate: IAdsDelegate?
    ) {
        this.adsConfig = adsConfig
        this.adsDelegate = adsDelegate
        // Suspends until the user agent lookup finishes or fails. A failure is reported and does
        // not stop initialization.
        preInitializeWebView()
        val apsController =
            ApsController(activity, telemetry = telemetry).also { it.initialize(adsConfig, adsConfig.mediation) }
        this.apsController = apsController
        val mediationAdapter = createMediationAdapter(adsConfig)
        this.mediationAdapter = mediationAdapter
        adsAnalytics.setMediationAdapter(mediationAdapter)
        // The resolved config depends on the adapter's load capabilities. It drives both cache
        // controllers, and its strategy is handed to the bid floor calculator before any load
        // starts.
        val resolvedConfig =
            CacheConfigValidator.resolve(
                adsConfig,
                mediationAdapter.loadCapabilities,
                mediationAdapter.id,
                adsAnalytics
            )
        bidFloorCalculator.onLoadStrategyResolved(resolvedConfig.strategy)
        // The adapter is initialized before it is asked for its interstitial and rewarded ad
        // lists.
        mediationAdapter.initialize()
        // The two controllers get identical dependencies and differ only in ad list and AdType.
        val interstitialController =
            WildFullScreenAdCacheController(
                ads = mediationAdapter.createInterstitialAds(),
                bidFloorCalculator = bidFloorCalculator,
                adType = AdType.INTERSTITIAL,
                adsConfig = adsConfig,
                mediationId = mediationAdapter.id,
                analytics = adsAnalytics,
                memoryMonitor = memoryMonitor,
                adsDelegate = adsDelegate,
                lifecycleOwner = lifecycleOwner,
                scope = asyncScope,
                cacheConfig = resolvedConfig,
                loadCapabilities = mediationAdapter.loadCapabilities,
                loadEventListener = loadTimelineRecorder,
                ecpmMultiplierCalculator = ecpmMultiplierCalculator
            )
        this.interstitialController = interstitialController
        val rewardedController =
            WildFullScreenAdCacheController(
                ads = mediationAdapter.createRewardedAds(),
                bidFloorCalculator = bidFloorCalculator,
                adType = AdType.REWARDED,
                adsConfig = adsConfig,
                mediationId = mediationAdapter.id,
                analytics = adsAnalytics,
                memoryMonitor = memoryMonitor,
                adsDelegate = adsDelegate,
                lifecycleOwner = lifecycleOwner,
                scope = asyncScope,
                cacheConfig = resolvedConfig,
                loadCapabilities = mediationAdapter.loadCapabilities,
                loadEventListener = loadTimelineRecorder,
                ecpmMultiplierCalculator = ecpmMultiplierCalculator
            )
        this.rewardedController = rewardedController

        // Replays a caching request that came in before init. Both controllers exist at this
        // point, so both start.
        if (videoCachingRequestedBeforeInit) {
            // MANUAL_CACHE_START trace for cold-start calls that arrived
            // before the mediation SDK was ready.
            interstitialController.startCache(LoadTrigger.MANUAL_CACHE_START)
            rewardedController.startCache(LoadTrigger.MANUAL_CACHE_START)
        }

        val bannerPlacementConfig = adsConfig.globalBannerPlacementConfig
        // The banner controller is created only when banners are enabled and the adapter supplies
        // a banner ad. Otherwise it stays null and every banner call is a no-op.
        if (bannerPlacementConfig.enabled) {
            val bannerAd = mediationAdapter.createBannerAd()
            if (bannerAd != null) {
                // The foreground activity at init time is preferred, with the constructor activity
                // as fallback. Later activity changes come through currentActivityProvider.
                val bannerActivity = currentActivityTracker.getForegroundActivity() ?: activity
                val bannersPreferredPositions = bannerPreferredPositions
                bannerController =
                    BannerController(
                        ad = bannerAd,
                        analytics = adsAnalytics,
                        adsConfig = adsConfig,
                        activity = bannerActivity,
                        memoryMonitor = memoryMonitor,
                        mediationId = mediationAdapter.id,
                        gamePositions = bannersPreferredPositions,
                        adsDelegate = adsDelegate,
                        bannerGate = canShowBanner,
                        currentActivityProvider = { currentActivityTracker.getForegroundActivity() },
                        isFullScreenAdShowing = { isShowingFullScreenAd() },
                        scope = asyncScope
                    )
                // With automatic display off, positions requested before init are shown right
                // away. With automatic display on, nothing is shown here.
                if (!bannerPlacementConfig.enableAutomaticDisplay && bannersPreferredPositions != null) {
                    bannerController?.showBanner(bannersPreferredPositions)
                }
            }
        }

        // A lambda rather than a value, so each strategy gets the activity that is current when it
        // shows, not the one current at init.
        val presentingActivityProvider = { currentActivityTracker.getCurrentActivity() }
        // Log unrecognized block tokens.
        AdStrategyBlocks.warnUnrecognizedTokens(adsConfig.adNetworksBlockedFromStrategies)
        // All three strategies share the same controllers, delegate and forceCloseController. Only
        // BACK_TO_BACK_ADS also receives the constructor activity.
        val adStrategies =
            mapOf<AdStrategy, IFullScreenAdStrategy>(
                AdStrategy.DEFAULT to
                    DefaultAdStrategy(
                        adsConfig,
                        adsAnalytics,
                        interstitialController,
                        rewardedController,
                        adsDelegate,
                        forceCloseController,
                        presentingActivityProvider
                    ),
                AdStrategy.SWAP_AD to
                    SwapAdStrategy(
                        adsConfig,
                        adsAnalytics,
                        interstitialController,
                        rewardedController,
                        adsDelegate,
                        forceCloseController,
                        presentingActivityProvider
                    ),
                AdStrategy.BACK_TO_BACK_ADS to
                    BackToBackAdStrategy(
                        activity,
                        adsConfig,
                        adsAnalytics,
                        interstitialController,
                        rewardedController,
                        adsDelegate,
                        forceCloseController = forceCloseController,
                        determineFullscreenAdActivity = presentingActivityProvider
                    )
            )
        this.adStrategies = adStrategies
    }

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // The config is stored even before init, so placement readiness checks see it. The
        // components below exist only after init.
        this.adsConfig = newConfig
        // Re-evaluate block-list tokens on every config swap.
        AdStrategyBlocks.warnUnrecognizedTokens(newConfig.adNetworksBlockedFromStrategies)
        // Before init the method stops here. Afterwards the change goes to APS, the adapter, both
        // controllers, the banner and each strategy, in that order.
        val adapter = mediationAdapter ?: return
        apsController?.onConfigurationChanged(newConfig)
        adapter.onConfigurationChanged(newConfig)
        interstitialController?.onConfigurationChanged(newConfig)
        rewardedController?.onConfigurationChanged(newConfig)
        applyBannerConfig(newConfig)
        adStrategies?.values?.forEach { strategy ->
            strategy.onConfigurationChanged(newConfig)
        }
    }

    // Forwarded to the mediation adapter, if one is initialized.
    override fun onConsentChanged() {
        mediationAdapter?.onConsentChanged()
    }

    // Forwarded to the mediation adapter. The adapter is null until
    // initialize() completes, so calls before init are logged and dropped.
    override fun trackAppEvent(eventName: String, params: Map<String, String>) {
        val adapter =
            mediationAdapter
                ?: run {
                    WildLogger.log("[Mediation] trackAppEvent dropped; the mediation is not initialized yet event=$eventName", LogLevel.DEBUG)
                    return
                }
        // Any throwable from the adapter is logged as a warning and not passed on to the caller.
        runCatching { adapter.trackAppEvent(eventName, params) }
            .onFailure { error ->
                WildLogger.log("[Mediation] trackAppEvent failed event=$eventName reason=${error.message}", LogLevel.WARNING, error)
            }
    }

    private fun applyBannerConfig(config: WildAdsConfig) {
        bannerController?.onConfigurationChanged(config)
    }

    override fun isShowingFullScreenAd(): Boolean {
        // A missing controller counts as not showing. The banner controller uses this to know when
        // a full-screen ad is on screen.
        return listOf(
            interstitialController?.isAnyAdBeingShown() == true,
            rewardedController?.isAnyAdBeingShown() == true
        ).any { it }
    }

    @Throws(AdError.MediationNotAvailable::class)
    private fun createMediationAdapter(config: WildAdsConfig): IWildMediationAdapter {
        // Only HEADLESS and TEST_MEDIATION are built directly. For other ids, the first factory
        // with a matching id wins, so a duplicate registration later in ServiceLoader order is
        // ignored.
        return when (config.mediation) {
            // Headless and TestMediation are built here; every other mediation
            // is resolved through the registered factories.
            MediationId.HEADLESS ->
                HeadlessMediationAdapter(config, memoryMonitor, adsAnalytics, activity, asyncScope)
            MediationId.TEST_MEDIATION ->
                WildMediationAdapter(config, memoryMonitor, adsAnalytics, activity)

            else -> {
                val factory =
                    mediationFactories.firstOrNull { it.id == config.mediation }
                        ?: throw AdError.MediationNotAvailable(config.mediation.name)
                // Deps constructed only when an adapter must be built.
                factory.create(
                    MediationAdapterDeps(
                        config,
                        memoryMonitor,
                        currentActivityTracker.getForegroundActivity() ?: activity,
                        adsAnalytics,
                        platformWrapper,
                        metadata,
                        apsController,
                        telemetry
                    )
                )
            }
        }
    }

    override fun getSpecificAdInfo(
        adUnitId: String,
        adType: AdType
    ): WildAdInfo? {
        // Looks up the ad by unit id among the controller's ads. Before init, for an unknown id or
        // for any banner, the result is null.
        return when (adType) {
            AdType.INTERSTITIAL ->
                interstitialController?.ads?.find { it.adUnitConfig.adUnitId == adUnitId }?.adInfo
            AdType.REWARDED ->
                rewardedController?.ads?.find { it.adUnitConfig.adUnitId == adUnitId }?.adInfo
            AdType.BANNER -> null
        }
    }

    /**
     * False both for an unknown unit id and before init. It is true only when the matching ad
     * reports isReady().
     */
    override fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean =
        interstitialController?.ads?.find { it.adUnitConfig.adUnitId == adUnitId }?.isReady() == true

    override fun isRewardedAdUnitLoaded(adUnitId: String): Boolean =
        rewardedController?.ads?.find { it.adUnitConfig.adUnitId == adUnitId }?.isReady() == true

    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    override fun loadInterstitialAdUnit(adUnitId: String) {
        // Both checks throw MediationNotInitialized before init. The adapter is needed only when
        // the unit id is not in the controller's list yet.
        val adapter =
            mediationAdapter
                ?: throw AdError.MediationNotInitialized()
        val controller =
            interstitialController
                ?: throw AdError.MediationNotInitialized()
        var ad = controller.ads?.find { it.adUnitConfig.adUnitId == adUnitId }
        // An unknown unit id is created through the adapter and added to the list, so later
        // lookups find it. Only a java.lang.Error from the adapter becomes IncompatibleConfig; an
        // Exception propagates unchanged.
        if (ad == null) {
            try {
                ad = adapter.createInterstitialAd(adUnitId)
                controller.addToAdsList(ad)
            } catch (_: Error) {
                throw AdError.IncompatibleConfig(
                    "Ad unit not found in config"
                )
            }
        }
        // The load runs on asyncScope, so this method returns before loading starts and does not
        // report load failures to its caller.
        asyncScope.launch {
            controller.loadSpecificAdUnit(adUnitId)
        }
    }

    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    override fun loadRewardedAdUnit(adUnitId: String) {
        val adapter =
            mediationAdapter
                ?: throw AdError.MediationNotInitialized()
        val controller =
            rewardedController
                ?: throw AdError.MediationNotInitialized()
        var ad = controller.ads?.find { it.adUnitConfig.adUnitId == adUnitId }
        if (ad == null) {
            try {
                ad = adapter.createRewardedAd(adUnitId)
                controller.addToAdsList(ad)
            } catch (_: Error) {
                throw AdError.IncompatibleConfig(
                    "Ad unit not found in config"
                )
            }
        }
        asyncScope.launch {
            controller.loadSpecificAdUnit(adUnitId)
        }
    }

    // -----------------------------------------------------------------------
    // Readiness checks — rewarded
    // -----------------------------------------------------------------------

    override fun isRewardedAdReady(placementId: String): Boolean {
        // A cached rewarded ad is always enough. If there is none, a ready interstitial counts
        // only when the placement allows fallback or swap. For example: no rewarded ad, a ready
        // interstitial and enableFallbackToInterstitial=true give true; the same case with both
        // flags off gives false.
        if (isRewardedAdCached()) return true
        val interstitialController = interstitialController ?: return false
        if (!interstitialController.isAdReady()) return false
        // False when no config is stored or the placement's config is not a
        // RewardedPlacementConfig.
        val config = adsConfig?.getFullscreenSpecificConfig(placementId, AdType.REWARDED) as? RewardedPlacementConfig
            ?: return false
        return config.enableFallbackToInterstitial ||
            config.adTypeSwapConfig.enabled
    }

    override fun isRewardedAdCached(): Boolean = rewardedController?.isAdReady() == true

    // -----------------------------------------------------------------------
    // Readiness checks — interstitial
    // -----------------------------------------------------------------------

    override fun isInterstitialAdReady(): Boolean = interstitialController?.isAdReady() == true

    /**
     * Mirror of isRewardedAdReady. A ready interstitial is enough; otherwise a ready rewarded ad
     * counts only when this placement allows fallback to rewarded or swap.
     */
    override fun isInterstitialAdReady(placementId: String): Boolean {
        if (isInterstitialAdReady()) return true
        val rewardedController = rewardedController ?: return false
        if (!rewardedController.isAdReady()) return false
        val config =
            adsConfig?.getFullscreenSpecificConfig(
                placementId,
                AdType.INTERSTITIAL
            ) as? InterstitialPlacementConfig
                ?: return false
        return config.enableFallbackToRewarded ||
            config.adTypeSwapConfig.enabled
    }

    // -----------------------------------------------------------------------
    // Show ads
    // -----------------------------------------------------------------------

    override fun showFullScreenAd(
        adOpportunity: AdOpportunityParams,
        onShown: ((AdOpportunityData) -> Unit)?,
        onRewardCallback: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (error: AdError?, adOpportunity: AdOpportunityParams) -> Unit
    ) {
        // Each missing component is reported through onAdDisplayed rather than thrown, so callers
        // always get their callback.
        val interstitialAdsController = interstitialController ?: run {
            onAdDisplayed(AdError.MediationNotInitialized(), adOpportunity)
            return
        }
        val rewardedAdsController = rewardedController ?: run {
            onAdDisplayed(AdError.MediationNotInitialized(), adOpportunity)
            return
        }
        val adStrategies = adStrategies ?: run {
            onAdDisplayed(AdError.MediationNotInitialized(), adOpportunity)
            return
        }
        // Snapshot readiness into the opportunity before the strategies are evaluated.
        adOpportunity.insertReadyAdsInfo(interstitialAdsController, rewardedAdsController)
        // When no strategy succeeds, the view attempt and its failure are both logged before
        // AdNotReady goes to the caller.
        val strategy =
            getBestAdStrategy(adOpportunity) ?: run {
                adsAnalytics.viewAttempt(adOpportunity.getAdsViewParams())
                adsAnalytics.viewFail(AdError.AdNotReady(), adOpportunity)
                onAdDisplayed(AdError.AdNotReady(), adOpportunity)
                return
            }
        // Stamp the selected strategy's name and estimated revenue into the
        // opportunity before dispatching show().
        adOpportunity.insertSelectedStrategyInfo(
            bestStrategy = strategy.NAME,
            revenue = strategy.revenue
        )
        // The activity is resolved when the strategy calls the provider. Order of preference: the
        // active underlay activity, then the foreground activity, then the constructor activity.
        strategy.show({ AdUnderlayController.activeActivity ?: currentActivityTracker.getForegroundActivity() ?: activity }, adOpportunity, onShown, onRewardCallback, onAdDisplayed)
    }

    override fun showBanner(positions: BannerPositions) {
        // Stored even when no banner controller exists yet, so initialize() can replay it.
        bannerPreferredPositions = positions
        bannerController?.showBanner(positions)
    }

    override fun hideBanner() {
        // Clearing the stored positions also stops initialize() from replaying an earlier
        // showBanner request.
        bannerPreferredPositions = null
        bannerController?.hideBanner()
    }

    override fun getDisplayedBannerSize(): BannerAdSize? = bannerController?.getDisplayedBannerSize()

    override fun destroyBanner() {
        bannerController?.destroyBanner()
    }

    override fun reevaluateBanner() {
        bannerController?.reevaluateBanner()
    }

    override fun startCachingVideoAds() {
        // Before init the request is only remembered. After init, each existing controller starts
        // caching at once.
        if (interstitialController == null && rewardedController == null) {
            videoCachingRequestedBeforeInit = true
            return
        }
        interstitialController?.startCache(LoadTrigger.MANUAL_CACHE_START)
        rewardedController?.startCache(LoadTrigger.MANUAL_CACHE_START)
    }

    /**
     * Every strategy is evaluated against the opportunity, because the filter runs over all of
     * them before isSuccessfulState is read. Among the successful ones the highest revenue wins,
     * and a tie goes to the first in map order. For example: DEFAULT 1.2 and SWAP_AD 1.5 both
     * successful, BACK_TO_BACK_ADS failed, gives SWAP_AD. Null means none succeeded or init has
     * not run.
     */
    private fun getBestAdStrategy(adOpportunity: AdOpportunityParams): IFullScreenAdStrategy? {
        return adStrategies?.values
            ?.filter {
                it.evaluateStrategy(adOpportunity)
                it.isSuccessfulState()
            }
            ?.maxByOrNull { it.revenue }
    }

    /**
     * Candidates without ad info become a default WildAdInfo, so the list keeps one entry per
     * candidate and its priority order.
     */
    override fun getPrioritizedRewardedAds(): List<WildAdInfo> =
        rewardedController?.getOrderedCandidatesAds()?.map { it.adInfo ?: WildAdInfo() }
            ?: emptyList()

    override fun getPrioritizedInterstitialAds(): List<WildAdInfo> =
        interstitialController?.getOrderedCandidatesAds()?.map { it.adInfo ?: WildAdInfo() }
            ?: emptyList()

    override fun getInterstitialAdUnitIds(): List<String> = interstitialController?.getAdUnitIds() ?: emptyList()

    override fun getRewardedAdUnitIds(): List<String> = rewardedController?.getAdUnitIds() ?: emptyList()

    /**
     * Answers LEVEL_PLAY until an adapter exists.
     */
    override fun getMediationId(): MediationId = mediationAdapter?.id ?: MediationId.LEVEL_PLAY

    /**
     * Interstitial snapshots come first, followed by rewarded ones. The result is empty before
     * init.
     */
    override fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> =
        (interstitialController?.getLoadStateSnapshots() ?: emptyList()) +
            (rewardedController?.getLoadStateSnapshots() ?: emptyList())

    /**
     * The interstitial controller's label is preferred; "—" is returned only when neither
     * controller gives one.
     */
    override fun getLoadBehavior(): String =
        interstitialController?.loadBehaviorLabel()
            ?: rewardedController?.loadBehaviorLabel()
            ?: "—"

    override fun getLoadTimeline(): List<LoadTimelineRecorder.Entry> = loadTimelineRecorder.snapshot()

    // Reads the default WebView user agent once, off the calling coroutine.
    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun preInitializeWebView() {
        if (userAgent != null) return
        // Run on the async scope's dispatcher, falling back to Dispatchers.Default.
        val dispatcher = asyncScope.coroutineContext[CoroutineDispatcher] ?: Dispatchers.Default
        withContext(dispatcher) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(activity)
            } catch (e: Exception) {
                telemetry.reportError(
                    TelemetryErrorCode.WEBVIEW_PRELOAD_FAILED,
                    e.message ?: "getDefaultUserAgent failed",
                    e
                )
            }
        }
    }
}
