/*
 * Serves as the ads SDK's entry point on Android. It builds or receives its collaborators:
 * placement rules, mediation, analytics, config resolution, bid-floor and eCPM calculators, and
 * telemetry. A single asynchronous initialize checks the player id, resolves a config and starts
 * mediation, and only then sets the initialized flag that gates most later calls. Runtime configs,
 * whether recovered or pushed by the app, pass through applyConfigInPlace, which keeps the running
 * mediation and key and hands everything else to each component. Process lifecycle callbacks drive
 * telemetry foreground and background state, forward start and stop to placements, try a
 * background-return interstitial and ask for config recovery.
 */
package adsmanager.core

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.AnalyticsReporter
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.NoFillReason
import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.IWildlifeAdsManager
import adsmanager.core.api.LogLevel
import adsmanager.core.api.PlacementState
import adsmanager.core.api.PlatformWrapperBuilder
import adsmanager.core.api.WildAdsMetadata
import adsmanager.core.api.WildAdsSDKInfo
import adsmanager.core.configuration.AdsConfigController
import adsmanager.core.configuration.ConfigurationManager
import adsmanager.core.configuration.IConfigurationManager
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.MediationTestMode
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.debug.DebugPreferences
import adsmanager.core.debug.DebugUiLauncher
import adsmanager.core.debug.LoadMonitorPanel
import adsmanager.core.internal.BidFloorCalculator
import adsmanager.core.internal.EcpmMultiplierCalculator
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IEcpmMultiplierCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.IPlacementManager
import adsmanager.core.internal.MemoryMonitor
import adsmanager.core.internal.PlacementManager
import adsmanager.core.internal.SharedPreferencesEcpmUserFloorStore
import adsmanager.core.internal.SharedPreferencesLastSessionEcpmStore
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.internal.utils.DateChecker
import adsmanager.core.mediation.CurrentActivityTracker
import adsmanager.core.mediation.IMediationController
import adsmanager.core.mediation.MediationController
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.telemetry.AdsTelemetryController
import adsmanager.core.telemetry.NoOpAdsTelemetryController
import adsmanager.core.telemetry.OtlpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.telemetry.TelemetryIdentity
import adsmanager.core.telemetry.TelemetrySpool
import adsmanager.core.utils.WildLogger

import android.app.Activity

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner

import java.util.ServiceLoader
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the state that all calls share: the current config, the delegate, the init flags, the
 * test-mode choice and the telemetry session identity. It registers itself as a process lifecycle
 * observer by posting the registration to the UI scope during construction.
 */
class WildlifeAdsManager : IWildlifeAdsManager, DefaultLifecycleObserver {
    /**
     * The config in effect, always already passed through MediationTestMode.apply. It is null
     * until the first config resolves. It is written on the async scope during initialize and by
     * applyConfigInPlace, and read from other threads, which is why it is volatile.
     */
    @Volatile
    var adsConfig: WildAdsConfig? = null
        private set
    /**
     * Set only once the player id passes validation in initialize. Until then it is null, so a
     * full-screen show skips the delegate's evaluateDisplayAttempt veto and its adDisplayFailed
     * callback.
     */
    private var adsDelegate: IAdsDelegate? = null
    /**
     * Created in commonInit, which both constructors call, so it is set by the time construction
     * finishes.
     */
    internal lateinit var configController: AdsConfigController
        private set

    /**
     * Becomes true only at the end of a successful initialize, after mediation has initialized
     * without throwing. Nothing in this class resets it to false.
     */
    @Volatile
    internal var initialized = false
        private set
    private val isInitialized: Boolean get() = initialized

    /**
     * Decided once per initialize. It is then reapplied to every later config, whether recovered
     * or updated in place, so test mode holds for the whole session.
     */
    @Volatile
    private var mediationTestMode = false

    // Identity this session started telemetry with, kept so a playerId change can re-stamp the crash-report keys.
    private var sessionIdentity: TelemetryIdentity? = null

    /**
     * Created lazily from the construction activity's application. The public constructor hands it
     * to MediationController, which forces its creation at that point.
     */
    private val currentActivityTracker by lazy { CurrentActivityTracker(activity.application) }
    /**
     * Prefers the tracker's foreground activity. It falls back to the construction activity only
     * while that activity is neither finishing nor destroyed; otherwise it returns null, so
     * callers such as showDebugView get no host to attach UI to.
     */
    internal fun getForegroundActivity(): Activity? {
        val foreground = currentActivityTracker.getForegroundActivity()
        if (foreground != null) return foreground
        if (activity.isFinishing || activity.isDestroyed) return null
        return activity
    }

    fun currentDebugActivity(): Activity? = getForegroundActivity()

    /**
     * Starts as the no-op controller, so foreground and background callbacks and error reports do
     * nothing until it is replaced. Only the public constructor swaps in OtlpAdsTelemetry; the
     * collaborator constructor leaves the no-op in place.
     */
    internal var telemetry: AdsTelemetryController = NoOpAdsTelemetryController
    /**
     * Guards sessionIdentity and crash-key stamping. Initialize runs on the async scope while
     * updatePlayerId runs on the caller's thread, so the lock stops a player id change from
     * interleaving with a stamp.
     */
    private val crashKeysLock = Any()

    /**
     * Claimed by compareAndSet at the start of initialize and cleared in its finally block. A
     * second initialize that arrives while one is running therefore returns at once.
     */
    internal val isInitializing = AtomicBoolean(false)

    /**
     * Stays "UNKNOWN" on the collaborator constructor path. It is used only in the success log
     * line.
     */
    private var analyticsStackName: String = "UNKNOWN"

    /**
     * The setter only stores the new object and wires the paying-user hook onto it.
     */
    override var metadata: IWildAdsMetadata = WildAdsMetadata()
        set(value) {
            field = value
            wireMetadataHook(value)
        }

    /**
     * Looks up the first DebugUiLauncher through ServiceLoader on every call and yields null when
     * no implementation is on the classpath. Its presence decides whether the persisted
     * forced-test-mode preference counts in initialize and whether showDebugView can open
     * anything.
     */
    internal var debugUiLauncherProvider: () -> DebugUiLauncher? = {
        ServiceLoader.load(DebugUiLauncher::class.java, DebugUiLauncher::class.java.classLoader)
            .firstOrNull()
    }

    private val activity: Activity
    internal val memoryMonitor: IMemoryMonitor
    private val uiScope: CoroutineScope
    private val asyncScope: CoroutineScope
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner
    private val adsAnalytics: IAnalyticsReporter

    internal val bidFloorCalculator: IBidFloorCalculator
    internal val ecpmMultiplierCalculator: IEcpmMultiplierCalculator
    internal val placementManager: IPlacementManager
    internal val mediation: IMediationController

    private companion object {
        /**
         * The one placement id used for every banner rule check and banner analytics event,
         * including the canShowBanner lambda given to mediation.
         */
        const val DEFAULT_BANNER_PLACEMENT_ID = "global-banner"

        /**
         * Requested show waits are clamped to 0 through 60,000 ms.
         */
        const val MAX_SHOW_MAX_WAIT_MS = 60_000L
        /**
         * Readiness is polled at this interval while waiting; the last step is shortened so the
         * total wait never exceeds the clamped value.
         */
        const val SHOW_WAIT_POLL_MS = 250L
    }

    /**
     * Wires the production graph from one activity. It creates two coroutine scopes, one on the
     * main dispatcher and one on the default dispatcher, each with a SupervisorJob so that one
     * failing child does not cancel its siblings. Collaborators are created in dependency order:
     * analytics before telemetry, and telemetry before the configuration manager and mediation,
     * which both receive it.
     */
    constructor(activity: Activity) {
        this.activity = activity

        // One platform wrapper is shared by analytics, placements, the configuration manager and
        // mediation.
        val platformWrapper = PlatformWrapperBuilder.build(activity)
        analyticsStackName = PlatformWrapperBuilder.analyticsStackName(platformWrapper)

        memoryMonitor = MemoryMonitor(activity)
        uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        asyncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        lifecycleOwner = ProcessLifecycleOwner.get()

        adsAnalytics = AnalyticsReporter(platformWrapper, memoryMonitor)
        bidFloorCalculator = BidFloorCalculator(
            ecpmUserFloorStore = SharedPreferencesEcpmUserFloorStore(activity),
            lastSessionEcpmStore = SharedPreferencesLastSessionEcpmStore(activity),
        )
        ecpmMultiplierCalculator = EcpmMultiplierCalculator()
        placementManager = PlacementManager(
            context = activity,
            memoryMonitor = memoryMonitor,
            platformWrapper = platformWrapper,
        )

        // Telemetry spools into the app's private files directory and runs its work on the async
        // scope.
        val telemetryController = OtlpAdsTelemetry(
            analytics = adsAnalytics,
            spool = TelemetrySpool(activity.filesDir),
            scope = asyncScope,
        )
        // The reporter and telemetry each need the other, so telemetry is assigned back onto the
        // reporter once both exist. The cast holds because adsAnalytics was created as
        // AnalyticsReporter just above.
        telemetry = telemetryController.also { (adsAnalytics as AnalyticsReporter).telemetry = it }

        val configurationManager =
            SdkSubsystems.wrap(
                ConfigurationManager(
                    context = activity,
                    platformWrapper = platformWrapper,
                    telemetry = telemetryController,
                ),
            )
        // canShowBanner is passed as a lambda, so the placement manager is consulted for the
        // global banner placement at call time rather than once here.
        mediation = SdkSubsystems.wrap(
            MediationController(
                platformWrapper = platformWrapper,
                adsAnalytics = adsAnalytics,
                activity = activity,
                memoryMonitor = memoryMonitor,
                bidFloorCalculator = bidFloorCalculator,
                ecpmMultiplierCalculator = ecpmMultiplierCalculator,
                canShowBanner = {
                    placementManager.canShowBanner(DEFAULT_BANNER_PLACEMENT_ID)
                },
                telemetry = telemetryController,
                uiScope = uiScope,
                asyncScope = asyncScope,
                lifecycleOwner = lifecycleOwner,
                currentActivityTracker = currentActivityTracker,
            ),
        )

        // Runs last because commonInit uses adsAnalytics, placementManager and mediation, which
        // must all be assigned first.
        commonInit(configurationManager)
    }

    // Constructor taking every collaborator.
    internal constructor(
        activity: Activity,
        memoryMonitor: IMemoryMonitor,
        placementManager: IPlacementManager,
        configurationManager: IConfigurationManager,
        adsAnalytics: IAnalyticsReporter,
        bidFloorCalculator: IBidFloorCalculator,
        ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
        uiScope: CoroutineScope,
        asyncScope: CoroutineScope,
        lifecycleOwner: androidx.lifecycle.LifecycleOwner,
        mediation: IMediationController,
    ) {
        // On this path telemetry stays no-op, analyticsStackName stays "UNKNOWN", and the
        // configuration manager goes to commonInit exactly as passed.
        this.activity = activity
        this.memoryMonitor = memoryMonitor
        this.placementManager = placementManager
        this.adsAnalytics = adsAnalytics
        this.bidFloorCalculator = bidFloorCalculator
        this.ecpmMultiplierCalculator = ecpmMultiplierCalculator
        this.uiScope = uiScope
        this.asyncScope = asyncScope
        this.lifecycleOwner = lifecycleOwner
        this.mediation = mediation
        commonInit(configurationManager)
    }

    private fun commonInit(manager: IConfigurationManager) {
        // The config controller runs its work on the async scope and reports through the same
        // analytics reporter.
        configController = AdsConfigController(
            configurationManager = manager,
            adsAnalytics = adsAnalytics,
            asyncScope = asyncScope,
        )
        // A recovered config gets the session's test mode applied first. It is pushed only when it
        // differs from the running config, so an identical recovery causes no reconfiguration.
        configController.onConfigRecovered = { fresh ->
            val effective = MediationTestMode.apply(fresh, mediationTestMode)
            if (effective != adsConfig) applyConfigInPlace(effective)
        }
        // The same metadata object is handed to analytics, placements, config and mediation, so a
        // change made on that object is seen by all of them.
        adsAnalytics.setMetadata(metadata)
        placementManager.setMetadata(metadata)
        configController.setMetadata(metadata)
        mediation.setMetadata(metadata)
        wireMetadataHook(metadata)

        // The date and consent singletons need the activity before any consent or date-based call
        // is made.
        DateChecker.initialize(activity)
        ConsentManager.initialize(activity)

        // Posted to the main scope because Lifecycle.addObserver must run on the main thread.
        // Lifecycle callbacks can therefore only begin after this coroutine runs.
        uiScope.launch { lifecycleOwner.lifecycle.addObserver(this@WildlifeAdsManager) }
    }

    /**
     * The process lifecycle owner reports the app as a whole coming to foreground. Telemetry hears
     * every transition, even before init. The rest follows only once initialized, in this order:
     * placement start, the background-return interstitial, then config recovery.
     */
    override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
        telemetry.onForeground()
        if (!isInitialized) return
        placementManager.onStart(owner)
        tryShowInterstitialFromBackground()
        configController.maybeRecover()
    }

    /**
     * Telemetry hears every transition; placements are told only after init.
     */
    override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
        telemetry.onBackground()
        if (!isInitialized) return
        placementManager.onStop(owner)
    }

    /**
     * Runs the suspend initialize on the async scope and calls completion on that scope when the
     * suspend call returns. Early returns also reach completion: already initialized, init in
     * progress, a bad player id, or a failed config or mediation start. Completion therefore does
     * not mean success. This form takes no local config, so localConfig is always null here.
     */
    override fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        activity: Activity,
        delegate: IAdsDelegate?,
        testMode: Boolean,
        completion: (() -> Unit),
    ) {
        asyncScope.launch {
            initialize(
                gameId = projectId,
                sdkEnvironment = environment,
                playerId = playerId,
                activity = activity,
                adsDelegate = delegate,
                testMode = testMode,
            )
            completion.invoke()
        }
    }

    /**
     * @param localConfig Optional local configuration handed to the initial config resolution; its log level is applied right away.
     * @param testMode When true, mediation test mode is applied to this config and every later one in this session.
     */
    suspend fun initialize(
        gameId: String,
        sdkEnvironment: String,
        playerId: String,
        activity: Activity,
        adsDelegate: IAdsDelegate?,
        localConfig: WildAdsConfig? = null,
        testMode: Boolean = false,
    ) {
        // An already-initialized SDK returns here. Otherwise compareAndSet lets exactly one caller
        // through, and a caller that loses returns at once without waiting for the running init.
        if (isInitialized) return
        if (!isInitializing.compareAndSet(false, true)) return
        // An explicit testMode wins. Otherwise the persisted forced-test-mode preference counts
        // only when a debug UI launcher is present, so a build without one starts with test mode
        // off unless the caller asked for it.
        mediationTestMode =
            if (testMode) {
                true
            } else if (debugUiLauncherProvider() != null) {
                DebugPreferences.isForcedTestMode(activity)
            } else {
                false
            }
        // The finally block clears isInitializing on every exit, including early returns and
        // exceptions, so a later retry is possible.
        try {
            // The identity is built before player id validation, so telemetry is started and crash
            // keys are stamped even when init then fails on a bad id.
            val identity =
                TelemetryIdentity(
                    gameId = gameId,
                    sdkEnvironment = sdkEnvironment,
                    platform = "android",
                    sdkVersion = WildAdsSDKInfo.VERSION,
                )
            telemetry.start(identity)
            // Identity and stamp happen together under the lock, so a concurrent updatePlayerId
            // stamps either before the identity exists, which does nothing, or after this with its
            // own id.
            synchronized(crashKeysLock) {
                sessionIdentity = identity
                stampCrashReportKeys(playerId)
            }

            adsAnalytics.initializationStart()
            val initStartTime = System.currentTimeMillis()

            // Only a UUID string is accepted. For example "abc" throws IllegalArgumentException,
            // which is reported both as an init failure with zero retries and as a telemetry
            // error. Init stops before the delegate is stored and before any config work.
            try {
                UUID.fromString(playerId)
            } catch (error: Exception) {
                adsAnalytics.initializationFail(
                    initStartTime = initStartTime,
                    retries = 0,
                    error = AdError.FailedToInitializeSDK(error.message ?: "invalid playerId"),
                    reason = SdkInitFailureReason.INVALID_PLAYER_ID,
                )
                telemetry.reportError(
                    TelemetryErrorCode.INVALID_PLAYER_ID_INIT,
                    "playerId must be a valid UUID",
                    error
                )
                return
            }

            this.adsDelegate = adsDelegate

            // The local log level is applied before config resolution so that resolution's own
            // logging already follows it.
            if (localConfig != null) WildLogger.logLevel = localConfig.logLevel

            configController.initialize(gameId, sdkEnvironment, playerId)

            // The callback reports each failed fetch attempt with its attempt number as retries.
            // This is separate from the final failure reported below when resolution gives up.
            val resolution = configController.resolveInitialConfig(playerId, localConfig) { error, attempt ->
                adsAnalytics.initializationFail(
                    initStartTime = initStartTime,
                    retries = attempt,
                    error = AdError.FailedToInitializeSDK(error.message ?: "empty error message"),
                    reason = SdkInitFailureReason.CONFIG_FETCH_ATTEMPT_FAILED,
                )
            }
            // Stamps the id held by the config controller rather than the argument, so an id
            // stored by updatePlayerId while resolution was running is the one that lands in the
            // crash keys.
            synchronized(crashKeysLock) {
                stampCrashReportKeys(configController.playerId)
            }

            when (resolution) {
                is AdsConfigController.InitResolution.Failed -> {
                    // Resolution gave up. The outcome is reported with its attempt count and
                    // reason, and init stops with initialized false and adsConfig still null.
                    adsAnalytics.initializationFail(
                        initStartTime = initStartTime,
                        retries = resolution.attempts,
                        error = AdError.FailedToInitializeSDK(resolution.errorMessage),
                        reason = resolution.reason,
                    )
                    WildLogger.log(
                        "[Init] SDK initialization failed reason=${resolution.reason.value} " +
                            "detail=${resolution.errorMessage}",
                        LogLevel.ERROR,
                    )
                    return
                }

                is AdsConfigController.InitResolution.Resolved -> {
                    // The config is stored and sent to every component except mediation. Mediation
                    // receives it, with the stored delegate, through its own initialize on this
                    // coroutine rather than through the UI-scope update used later.
                    val config = MediationTestMode.apply(resolution.config, mediationTestMode)
                    adsConfig = config
                    applyConfigToLightweightComponents(config)
                    try {
                        mediation.initialize(config, this.adsDelegate)
                    } catch (error: Exception) {
                        // If mediation throws, adsConfig and the lightweight components already
                        // hold the new config, but initialized stays false.
                        adsAnalytics.initializationFail(
                            initStartTime = initStartTime,
                            retries = 0,
                            error = AdError.FailedToInitializeSDK(error.message ?: "mediation init failed"),
                            reason = SdkInitFailureReason.MEDIATION_INIT_FAILED,
                        )
                        WildLogger.log(
                            "[Init] SDK initialization failed reason=mediation detail=${error.message}",
                            LogLevel.ERROR,
                        )
                        return
                    }
                }
            }

            // Set only after mediation init succeeds, so every isInitialized gate opens from here
            // on.
            initialized = true
            WildLogger.logUnconditional("[Init] SDK initialized analytics_stack=$analyticsStackName")
            adsAnalytics.initializationSuccess(initStartTime)

            // The debug panels run after success is reported. runCatching keeps any failure in
            // them from escaping initialize.
            runCatching {
                LoadMonitorPanel.showIfEnabled(this)
                debugUiLauncherProvider()?.onSdkInitialized(this)
            }
        } finally {
            isInitializing.set(false)
        }
    }

    /**
     * Null becomes an empty string, which fails UUID parsing, so null and non-UUID ids are only
     * reported to telemetry. A valid id is stored and stamped even before initialization; the
     * config is refreshed for the new player only once initialized.
     */
    override fun updatePlayerId(playerId: String?) {
        val raw = playerId ?: ""
        try {
            UUID.fromString(raw)
        } catch (error: Exception) {
            telemetry.reportError(TelemetryErrorCode.INVALID_PLAYER_ID_UPDATE, "playerId must be a valid UUID", error)
            return
        }
        synchronized(crashKeysLock) {
            configController.updatePlayerId(raw)
            stampCrashReportKeys(configController.playerId)
        }
        if (!isInitialized) return
        configController.refreshForPlayerChange()
    }

    /**
     * Does nothing until initialize has recorded a session identity, so an early updatePlayerId
     * stores the id without stamping it. Whatever the reporter returns from setCrashReportKeys
     * becomes telemetry's session keys. Callers hold crashKeysLock.
     */
    private fun stampCrashReportKeys(playerId: String) {
        val identity = sessionIdentity ?: return
        telemetry.setSessionKeys(
            adsAnalytics.setCrashReportKeys(
                gameId = identity.gameId,
                sdkEnvironment = identity.sdkEnvironment,
                playerId = playerId,
            ),
        )
    }

    /**
     * The controller stores params at any time. A refresh is requested only after init, and only
     * when the controller reports that something was applied.
     */
    override fun setConfigParams(params: Map<String, String>) {
        val applied = configController.setConfigParams(params)
        if (isInitialized && applied) configController.refreshForParamsChange()
    }

    override fun removeConfigParams(keys: Set<String>) {
        val applied = configController.removeConfigParams(keys)
        if (isInitialized && applied) configController.refreshForParamsChange()
    }

    override fun removeCustomEventParams(keys: Set<String>) = adsAnalytics.removeCustomEventParams(keys)

    /**
     * Analytics records both the requested consent and whether ConsentManager applied it.
     * Mediation is notified only when it was applied.
     */
    override fun setUserConsent(consent: Boolean) {
        val consentApplied = ConsentManager.setUserConsent(consent)
        adsAnalytics.userConsentUpdate(consent, consentApplied)
        if (consentApplied) mediation.onConsentChanged()
    }

    override fun setCreativeIds(ids: List<String>) = ecpmMultiplierCalculator.setCreativeIds(ids)

    override fun startCachingVideoAds() = mediation.startCachingVideoAds()

    /**
     * Returns false before init. Afterwards it returns true only when the placement manager
     * reports no blocking error for a rewarded ad; a null id is checked as an empty string.
     */
    override fun evaluateShowRewardedButtonOpportunity(placementId: String?): Boolean {
        if (!isInitialized) return false
        return placementManager.canShowPlacement(placementId ?: "", AdType.REWARDED) == null
    }

    override fun createAdOpportunity(
        adType: AdType,
        placementId: String?,
        customParams: Map<String, String>?,
    ): String {
        // A fresh UUID ties later events to this opportunity. A show given this id does not log
        // the opportunity again, and logOpportunityFailed accepts its string form.
        val opportunityId = UUID.randomUUID()
        adsAnalytics.viewOpportunity(opportunityParamsFor(opportunityId, adType, placementId, customParams))
        return opportunityId.toString()
    }

    override fun logOpportunityFailed(
        opportunityId: String?,
        adType: AdType,
        placementId: String?,
        errorReason: String?,
    ) {
        // Null or unparsable ids are dropped with a warning, because the failure event must carry
        // the original opportunity's UUID. Custom params are not attached to the failure.
        val parsedId = opportunityId?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        if (parsedId == null) {
            WildLogger.log("[Show] logOpportunityFailed dropped; no opportunity id", LogLevel.WARNING)
            return
        }
        adsAnalytics.viewOpportunityFail(
            error = adErrorFor(errorReason),
            params = opportunityParamsFor(parsedId, adType, placementId, customParams = null),
        )
    }

    /**
     * Each call logs a new opportunity followed by exactly one outcome: a fail with ConfigNotReady
     * before init, a fail carrying the placement manager's error, or a view start.
     */
    override fun reportRewardedButtonAnalytics(placementId: String?) {
        val opportunityId = UUID.randomUUID()
        val resolvedPlacementId = placementId ?: ""
        adsAnalytics.rewardedButtonViewOpportunity(resolvedPlacementId, opportunityId)

        if (!isInitialized) {
            adsAnalytics.rewardedButtonViewFail(
                placementId = resolvedPlacementId,
                opportunityId = opportunityId,
                error = AdError.ConfigNotReady(),
            )
            return
        }

        val error = placementManager.canShowPlacement(resolvedPlacementId, AdType.REWARDED)
        if (error != null) {
            adsAnalytics.rewardedButtonViewFail(
                placementId = resolvedPlacementId,
                opportunityId = opportunityId,
                error = error,
            )
            return
        }

        adsAnalytics.rewardedButtonViewStart(resolvedPlacementId, opportunityId)
    }

    private fun opportunityParamsFor(
        opportunityId: UUID,
        adType: AdType,
        placementId: String?,
        customParams: Map<String, String>?,
    ): AdOpportunityParams {
        // A null placement id becomes an empty string. Custom params are set only when a map is
        // given, so null leaves the params object's own default in place. The mediation id is read
        // at call time.
        return AdOpportunityParams(
            placementId = placementId ?: "",
            placementAdType = adType,
            opportunityId = opportunityId,
            mediationId = mediation.getMediationId(),
        ).apply { customParams?.let { this.customParams = it } }
    }

    /**
     * Returns mediation's readiness for the rewarded placement. A rewarded no-fill is logged with
     * NOT_INITIALIZED before init or NO_CACHED_AD when nothing is cached; a ready ad logs nothing.
     */
    override fun checkRewardedAdFill(placementId: String?): Boolean {
        val id = placementId ?: ""
        if (!isInitialized) {
            reportNoFill(id, NoFillReason.NOT_INITIALIZED)
            return false
        }
        val ready = mediation.isRewardedAdReady(id)
        if (!ready) reportNoFill(id, NoFillReason.NO_CACHED_AD)
        return ready
    }

    private fun reportNoFill(
        placementId: String,
        reason: NoFillReason,
    ) {
        adsAnalytics.noFill(
            mediationId = mediation.getMediationId(),
            adType = AdType.REWARDED,
            placementId = placementId,
            reason = reason,
        )
    }

    // Wraps a freeform reason from the app in an SDK error; a missing or blank reason becomes "unknown".
    private fun adErrorFor(reason: String?): AdError = AdError.OpportunityFailed(reason?.takeIf { it.isNotBlank() } ?: "unknown")

    override fun isRewardedAdUnitLoaded(adUnitId: String): Boolean = mediation.isRewardedAdUnitLoaded(adUnitId)

    override fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean = mediation.isInterstitialAdUnitLoaded(adUnitId)

    override fun trackAppEvent(
        eventName: String,
        params: Map<String, String>,
    ) = mediation.trackAppEvent(eventName, params)

    override fun logCustomImpression(impression: CustomAdImpression) = adsAnalytics.customImpression(impression)

    /**
     * The app's onAdClosed runs first, then adClosed counts the impression and informs the
     * placement manager for this placement id.
     */
    override fun showRewardedAd(
        placementId: String,
        opportunityId: UUID?,
        onAdDisplayed: ((adInfo: AdOpportunityData) -> Unit)?,
        onAdClosed: ((adInfo: AdOpportunityData) -> Unit)?,
        onAdFinished: ((adInfo: AdOpportunityData, error: AdError?) -> Unit)?,
        customParams: Map<String, String>,
        maxWaitMs: Long,
        onAdNotDisplayed: ((adInfo: AdOpportunityData, error: AdError?) -> Unit)?,
    ) = showFullScreenAd(
        placementId = placementId,
        adType = AdType.REWARDED,
        existingOpportunityId = opportunityId,
        onAdDisplayed = onAdDisplayed,
        onAdClosed = { adInfo ->
            onAdClosed?.invoke(adInfo)
            adClosed(adInfo, placementId)
        },
        onAdFinished = onAdFinished,
        onAdNotDisplayed = onAdNotDisplayed,
        customParams = customParams,
        maxWaitMs = maxWaitMs,
    )

    /**
     * Uses the same close wrapping as rewarded ads; interstitials pass no displayed callback.
     */
    override fun showInterstitialAd(
        placementId: String,
        opportunityId: UUID?,
        onAdClosed: ((adInfo: AdOpportunityData) -> Unit)?,
        onAdFinished: ((adInfo: AdOpportunityData, error: AdError?) -> Unit)?,
        customParams: Map<String, String>,
        maxWaitMs: Long,
        onAdNotDisplayed: ((adInfo: AdOpportunityData, error: AdError?) -> Unit)?,
    ) = showFullScreenAd(
        placementId = placementId,
        adType = AdType.INTERSTITIAL,
        existingOpportunityId = opportunityId,
        onAdDisplayed = null,
        onAdClosed = { adInfo ->
            onAdClosed?.invoke(adInfo)
            adClosed(adInfo, placementId)
        },
        onAdFinished = onAdFinished,
        onAdNotDisplayed = onAdNotDisplayed,
        customParams = customParams,
        maxWaitMs = maxWaitMs,
    )

    override fun setCustomEventParams(params: Map<String, String>) = adsAnalytics.setCustomEventParams(params)

    override fun clearCustomEventParams() = adsAnalytics.clearCustomEventParams()

    override fun setExcludedEventParams(keys: Set<String>) = adsAnalytics.setExcludedEventParams(keys)

    override fun clearExcludedEventParams() = adsAnalytics.clearExcludedEventParams()

    /**
     * Resolves or creates the opportunity id and logs the opportunity only for a new id. It can
     * wait for the ad to become ready, then runs proceed, which checks placement rules and the
     * delegate's veto before asking mediation to present. Every failure found here goes through
     * onAdDisplayedWrapper.
     */
    private fun showFullScreenAd(
        placementId: String,
        adType: AdType,
        existingOpportunityId: UUID?,
        onAdDisplayed: ((adInfo: AdOpportunityData) -> Unit)?,
        onAdClosed: ((adInfo: AdOpportunityData) -> Unit)?,
        onAdFinished: ((adInfo: AdOpportunityData, error: AdError?) -> Unit)?,
        onAdNotDisplayed: ((adInfo: AdOpportunityData, error: AdError?) -> Unit)?,
        customParams: Map<String, String> = emptyMap(),
        maxWaitMs: Long = 0L,
    ) {
        val opportunityId = existingOpportunityId ?: UUID.randomUUID()
        val adOpportunityParams = opportunityParamsFor(opportunityId, adType, placementId, customParams).apply {
            // Clamp examples: a requested -5 ms becomes 0, 2,000 ms stays 2,000, and 90,000 ms
            // becomes 60,000 with the warning below.
            showMaxWaitMs = maxWaitMs.coerceIn(0L, MAX_SHOW_MAX_WAIT_MS)
        }
        if (maxWaitMs > MAX_SHOW_MAX_WAIT_MS) {
            WildLogger.log("[Show] max_wait_ms clamped requested=$maxWaitMs max=$MAX_SHOW_MAX_WAIT_MS", LogLevel.WARNING)
        }
        val waitMs = adOpportunityParams.showMaxWaitMs

        if (existingOpportunityId == null) adsAnalytics.viewOpportunity(adOpportunityParams)

        // With an error, it logs the view failure, tells the delegate, fires onAdFinished and then
        // onAdNotDisplayed, both carrying the error. With a null error only onAdFinished fires.
        val onAdDisplayedWrapper = { error: AdError?, opportunityParams: AdOpportunityParams ->
            if (error != null) {
                adsAnalytics.viewOpportunityFail(error, opportunityParams)
                adsDelegate?.adDisplayFailed(error, opportunityParams.adOpportunityData)
            }
            onAdFinished?.invoke(opportunityParams.adOpportunityData, error)
            if (error != null) onAdNotDisplayed?.invoke(opportunityParams.adOpportunityData, error)
        }

        // The close callback given to mediation runs the caller's close handler, which for these
        // shows includes adClosed, and then onAdNotDisplayed with a null error.
        val callShowPlacement = {
            mediation.showFullScreenAd(
                adOpportunityParams = adOpportunityParams,
                onAdDisplayed = onAdDisplayed,
                onAdClosed = { data ->
                    onAdClosed?.invoke(data)
                    onAdNotDisplayed?.invoke(data, null)
                },
                onAdDisplayedWrapper = onAdDisplayedWrapper,
            )
        }

        // Checks the placement and the delegate's veto, then presents the ad on the UI scope.
        val proceed: () -> Unit = {
            val canShowPlacementError = placementManager.canShowPlacement(placementId, adType)
            val delegate = adsDelegate
            if (canShowPlacementError != null) {
                // A placement rule error fails at once on the calling thread, without consulting
                // the delegate.
                onAdDisplayedWrapper(canShowPlacementError, adOpportunityParams)
            } else if (delegate == null) {
                uiScope.launch { callShowPlacement() }
            } else {
                // The delegate's evaluateDisplayAttempt runs on the UI scope. A non-null result
                // vetoes the show and takes the same failure path as a rule error.
                uiScope.launch {
                    val evaluateDisplayAttemptError = delegate.evaluateDisplayAttempt(adType, placementId)
                    if (evaluateDisplayAttemptError != null) {
                        onAdDisplayedWrapper(evaluateDisplayAttemptError, adOpportunityParams)
                    } else {
                        callShowPlacement()
                    }
                }
            }
        }

        // Waiting starts only when a positive wait was asked for and the ad is not yet ready.
        // Example: with 600 ms it sleeps 250, 250, then 100, checking readiness before each step.
        // Proceed then runs whether or not the ad became ready, so a timeout ends in the usual
        // rule checks and mediation show.
        if (waitMs > 0L && !isPlacementReady(placementId, adType)) {
            uiScope.launch {
                var waited = 0L
                while (waited < waitMs && !isPlacementReady(placementId, adType)) {
                    val step = minOf(SHOW_WAIT_POLL_MS, waitMs - waited)
                    delay(step)
                    waited += step
                }
                proceed()
            }
            // Returns here so proceed runs only once, from inside the waiting coroutine.
            return
        }
        proceed()
    }

    /**
     * Only interstitial and rewarded ads can report ready; every other ad type counts as not
     * ready.
     */
    internal fun isPlacementReady(
        placementId: String,
        adType: AdType,
    ): Boolean =
        when (adType) {
            AdType.INTERSTITIAL -> mediation.isInterstitialAdReady(placementId)
            AdType.REWARDED -> mediation.isRewardedAdReady(placementId)
            else -> false
        }

    override fun showBanner(
        position: BannerAutoPosition,
        onFailure: ((AdError) -> Unit)?,
    ) {
        // Expands the single position with BannerPositions.all and uses the positions overload, so
        // both forms share the same checks.
        showBanner(BannerPositions.all(position), onFailure)
    }

    override fun showBanner(
        positions: BannerPositions,
        onFailure: ((AdError) -> Unit)?,
    ) {
        // A refusal from the placement manager for the global banner is logged at debug level,
        // recorded as a banner opportunity failure and passed to onFailure. Otherwise the show is
        // handed to mediation with no callback from here.
        val canShowError = placementManager.canShowBanner(DEFAULT_BANNER_PLACEMENT_ID)
        if (canShowError != null) {
            WildLogger.log("[Banner] banner not shown reason=${canShowError.message}", LogLevel.DEBUG)
            adsAnalytics.bannerViewOpportunityFail(
                bannerViewOpportunity = BannerViewOpportunity(placementName = DEFAULT_BANNER_PLACEMENT_ID),
                error = canShowError,
            )
            onFailure?.invoke(canShowError)
            return
        }
        mediation.showBanner(positions)
    }

    override fun hideBanner() = mediation.hideBanner()

    override fun destroyBanner() = mediation.destroyBanner()

    override fun getDisplayedBannerSize(): BannerAdSize? = mediation.getDisplayedBannerSize()

    /**
     * Only the concrete WildAdsMetadata exposes the paying-user hook. Other IWildAdsMetadata
     * implementations are left unhooked, so their paying-user changes do not reach the banner.
     */
    private fun wireMetadataHook(value: IWildAdsMetadata) {
        (value as? WildAdsMetadata)?.onPayingUserChanged = {
            reevaluateBannerForPayingUser()
        }
    }

    /**
     * Does nothing before initialization; afterwards it asks mediation to re-evaluate the banner.
     */
    fun reevaluateBannerForPayingUser() {
        if (!isInitialized) return
        mediation.reevaluateBanner()
    }

    /**
     * No placement state means false.
     */
    override fun isMaxImpressionsPerDayEnabled(
        placementId: String?,
        adType: AdType,
    ): Boolean = getPlacementState(placementId ?: "", adType)?.maxImpressionsPerDayEnabled ?: false

    /**
     * No placement state means 0.
     */
    override fun getMaxViews(
        placementId: String?,
        adType: AdType,
    ): Int = getPlacementState(placementId ?: "", adType)?.maxImpressionsPerDay ?: 0

    /**
     * Remaining views are the daily maximum minus today's count, for example 5 - 3 = 2. No
     * placement state means 0.
     */
    override fun getRemainingViews(
        placementId: String?,
        adType: AdType,
    ): Int =
        getPlacementState(placementId ?: "", adType)?.let { state ->
            state.maxImpressionsPerDay - state.dailyImpressionCount
        } ?: 0

    /**
     * The placement id is not used; the value is the placement manager's single countdown to the
     * daily reset.
     */
    override fun getSecondsToResetImpressionCount(placementId: String?): Int = placementManager.secondsToResetDailyImpressionCount()

    internal fun getPlacementState(
        placementId: String,
        adType: AdType,
    ): PlacementState? = placementManager.getPlacementState(placementId, adType)

    /**
     * Public runtime config push. It goes through the same mediation guard and test-mode
     * application as recovered configs.
     */
    fun updateConfig(newConfig: WildAdsConfig) = applyConfigInPlace(newConfig)

    /**
     * Opens the debug console only when both a launcher and a live host activity exist. With a
     * launcher but no host it warns; with no launcher it logs at info level.
     */
    override fun showDebugView() {
        val launcher = debugUiLauncherProvider()
        val host = getForegroundActivity()
        if (launcher != null && host != null) {
            launcher.show(host, this)
        } else if (launcher != null) {
            WildLogger.log("[Debug] no activity on screen to open the debug console on", LogLevel.WARNING)
        } else {
            WildLogger.log(
                "[Debug] debug UI not present in this build, add the debug artifact to debug builds",
                LogLevel.INFO,
            )
        }
    }

    internal fun adClosed(
        data: AdOpportunityData,
        placementId: String,
    ) {
        // The impression is counted before the close is reported. The placement id is the one the
        // show started with, and the ad type comes from the closing data.
        placementManager.incrementImpressionCount(placementId)
        placementManager.adClosed(placementId, data.placementAdType)
    }

    /**
     * Synchronous config fan-out to every component except mediation. The log level is set first
     * so the following steps log at the new level.
     */
    private fun applyConfigToLightweightComponents(config: WildAdsConfig) {
        WildLogger.logLevel = config.logLevel
        telemetry.applyConfig(config.telemetryConfig)
        memoryMonitor.onConfigurationChanged(config)
        placementManager.onConfigurationChanged(config)
        adsAnalytics.onConfigurationChanged(config)
        bidFloorCalculator.onConfigurationChanged(config)
        ecpmMultiplierCalculator.onConfigurationChanged(config)
    }

    private fun applyConfigToComponents(config: WildAdsConfig) {
        applyConfigToLightweightComponents(config)
        // Mediation's update is posted to the UI scope, so it runs after the other components
        // already hold the new config and after this call has returned.
        uiScope.launch { mediation.onConfigurationChanged(config) }
    }

    private fun applyConfigInPlace(config: WildAdsConfig) {
        // Once a config is running, a new one with a different mediation or key is rejected: it is
        // logged, reported as invalid with the field that changed, and the running config is kept.
        // Before the first config, adsConfig is null and anything is accepted. Example: running
        // MAX with key A, then MAX with key B, reports "mediation_key"; switching to LEVEL_PLAY
        // reports "mediation".
        adsConfig?.takeIf { !isMediationApplicable(it, config) }?.let { running ->
            WildLogger.log(
                "[Config] ignoring a runtime mediation/key change; it is not supported " +
                    "from=${running.mediation} to=${config.mediation}",
                LogLevel.ERROR,
            )
            adsAnalytics.configInvalid(
                running.mediation.toString(),
                field = if (running.mediation != config.mediation) "mediation" else "mediation_key",
                value = config.mediation.toString(),
                reason = "runtime mediation/key change is not supported; kept the running mediation",
            )
            return
        }
        val effective = MediationTestMode.apply(config, mediationTestMode)
        adsConfig = effective
        applyConfigToComponents(effective)
    }

    // A running mediation and its key can't be changed at runtime.
    private fun isMediationApplicable(
        running: WildAdsConfig,
        next: WildAdsConfig,
    ): Boolean = running.mediation == next.mediation && mediationKey(running) == mediationKey(next)

    /**
     * Picks the key field for the configured mediation. A missing sub-config gives null, and other
     * mediation ids always give null, so they compare equal on key.
     */
    private fun mediationKey(config: WildAdsConfig): String? =
        when (config.mediation) {
            MediationId.MAX -> config.maxConfig?.sdkKey
            MediationId.LEVEL_PLAY -> config.levelPlayConfig?.appKey
            MediationId.X3M -> config.x3mConfig?.appKey
            else -> null
        }

    /**
     * Called on each foreground after init. It needs a config and a placement flagged
     * triggerWhenBackFromBackground; the == true check treats null as false, and the first match
     * in the map's iteration order is used. Nothing happens while mediation is already showing a
     * full-screen ad. The show follows the normal interstitial path, so rules, the delegate veto
     * and impression counting apply, and a failure only logs a warning.
     */
    internal fun tryShowInterstitialFromBackground() {
        val config = adsConfig ?: return
        val placementId: String =
            // First placement flagged to trigger when the app returns from background.
            config.interstitialPlacementConfigs.entries.firstOrNull { (_, placement) ->
                placement.triggerWhenBackFromBackground == true
            }?.key ?: return
        if (mediation.isShowingFullScreenAd()) return
        showInterstitialAd(
            placementId = placementId,
            opportunityId = null,
            onAdClosed = null,
            onAdFinished = { _, error ->
                if (error != null) {
                    WildLogger.log("[Show] failed to show the automatic background ad", LogLevel.WARNING)
                }
            },
        )
    }

    /**
     * This and the following getters pass straight through to mediation, with no initialization
     * check here.
     */
    override fun getPrioritizedRewardedAds(): List<WildAdInfo> = mediation.getPrioritizedRewardedAds()

    override fun getPrioritizedInterstitialAds(): List<WildAdInfo> = mediation.getPrioritizedInterstitialAds()

    override fun getInterstitialAdUnitIds(): List<String> = mediation.getInterstitialAdUnitIds()

    override fun getRewardedAdUnitIds(): List<String> = mediation.getRewardedAdUnitIds()

}
