package adsmanager.core.mediation.max

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.BannerPlacementConfig
import adsmanager.core.configuration.MaxConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.MediationTestMode
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.ReliableExecutor
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.aps.ApsController
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.WildAdsDeviceInfo
import adsmanager.core.utils.WildLogger

import android.app.Activity

import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks

import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * AppLovin MAX implementation of [IWildMediationAdapter].
 *
 * Handles:
 * - SDK initialization with test device IDs and config parameters
 * - Factory methods for banner, interstitial, and rewarded ads
 * - Disabled ad units parameter (disable_b2b_ad_unit_ids) for B2B loading exclusion
 * - Passing the optional APS controller to banner, interstitial, and rewarded adapters
 * - Dictionary-based event tracking via trackAppEvent
 *
 * @param adsConfig Full WildAds configuration containing [MaxConfig].
 * @param memoryMonitor Memory monitor for memory checks before SDK initialization.
 * @param activity Activity context used for SDK initialization and ad loading.
 * @param adsAnalytics Analytics reporter for mediation init events.
 * @param platformWrapper Platform wrapper providing the first install id used as user identifier.
 * @param apsController Optional APS controller.
 *                             When non-null, passed to banner, interstitial, and rewarded adapters.
 * @param telemetry Telemetry sink for configuration errors.
 */
class MaxMediationAdapter(
    val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val activity: Activity,
    private val adsAnalytics: IAnalyticsReporter,
    private val platformWrapper: IPlatformWrapper,
    private val apsController: ApsController? = null,
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry,
) : IWildMediationAdapter {

    override val id: MediationId = MediationId.MAX

    /**
     * This is reported with every init analytics event, e.g. "Max-" followed by the SDK version.
     */
    override val version: String = "Max-${AppLovinSdk.VERSION}"

    @Volatile
    private var maxConfig: MaxConfig? = adsConfig.maxConfig

    // Live copy of the current configuration, replaced on every configuration change.
    @Volatile
    private var currentConfig: WildAdsConfig = adsConfig

    /**
     * This is captured once, as the baseline for warnIfAdaptiveBannerChanged.
     */
    private val builtBannerConfig = adsConfig.globalBannerPlacementConfig

    private val adaptiveBannerChangeWarned = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Every member that uses this after initialize() guards with ::sdk.isInitialized.
     */
    private lateinit var sdk: AppLovinSdk

    /**
     * Initializes the AppLovin MAX SDK with test device IDs and configuration parameters.
     *
     * Checks memory conditions before initialization. Reads [MaxConfig] for SDK key,
     * test device advertising IDs, filtered ad networks, and mute setting.
     * Sets user consent from [ConsentManager].
     *
     * @throws AdError.MediationNotInitialized If [MaxConfig] is not found in WildAdsConfig.
     * @throws AdError.MemoryLimitReached If device memory exceeds the configured limit.
     */
    override suspend fun initialize() {
        // This is checked outside ReliableExecutor, so a missing config fails once.
        // MediationNotInitialized is not matched by shouldRetry below.
        if (maxConfig == null) {
            val error = AdError.MediationNotInitialized()
            adsAnalytics.mediationInitializationFail(id.toString(), version, System.currentTimeMillis(), error)
            telemetry.reportError(TelemetryErrorCode.MAX_CONFIG_MISSING, "MaxConfig not found in WildAdsConfig")
            throw error
        }

        ReliableExecutor.execute(
            name = "Mediation",
            attemptTimeoutMs = 30_000L,
            operation = {
                if (memoryMonitor.isMemoryLimitInitReached()) {
                    // MemoryLimitReached is retryable, so a retried initialization can report
                    // several failures, one per attempt.
                    val error = AdError.MemoryLimitReached()
                    adsAnalytics.mediationInitializationFail(id.toString(), version, System.currentTimeMillis(), error)
                    throw error
                }

                val config = maxConfig
                val testDeviceAdvertisingIds = config?.testDeviceAdvertisingIds.orEmpty()
                val resolvedTestDeviceIds = resolveTestDeviceIds(testDeviceAdvertisingIds)

                suspendCancellableCoroutine<Unit> { cont ->
                    val initConfig = AppLovinSdkInitializationConfiguration.builder(config?.sdkKey.orEmpty(), activity)
                    initConfig.setMediationProvider("max")

                    // An empty list is not passed to the builder.
                    if (resolvedTestDeviceIds.isNotEmpty()) {
                        initConfig.setTestDeviceAdvertisingIds(resolvedTestDeviceIds)
                    }
                    // sdk is assigned before initialization completes. onConfigurationChanged,
                    // onConsentChanged and trackAppEvent act on it as soon as this line has run.
                    sdk = AppLovinSdk.getInstance(activity)

                    if (config?.verboseLogging == true) {
                        sdk.settings.isVerboseLogging = true
                    }
                    // The first install id is the MAX user identifier.
                    sdk.settings.userIdentifier = platformWrapper.firstInstallId
                    AppLovinPrivacySettings.setHasUserConsent(ConsentManager.getUserConsent(), activity)

                    // Start is reported once per attempt. initStart is measured after settings and
                    // consent are set.
                    adsAnalytics.mediationInitializationStart(id.toString(), version)
                    val initStart = System.currentTimeMillis()

                    // Both are applied before sdk.initialize so the SDK sees them at startup.
                    // Later changes go through onConfigurationChanged.
                    applyExtraParameters(sdk.settings)
                    applyLiveSettings(sdk.settings)

                    sdk.initialize(
                        initConfig.build(),
                        object : AppLovinSdk.SdkInitializationListener {
                            override fun onSdkInitialized(config: AppLovinSdkConfiguration) {
                                // The executor may abandon this attempt (for example on its 30 s
                                // timeout), cancelling the coroutine. A late callback must then
                                // neither report success nor resume a continuation that is no
                                // longer active.
                                if (!cont.isActive) return
                                adsAnalytics.mediationInitializationSuccess(
                                    id.toString(),
                                    version,
                                    initStart,
                                    apsController?.sessionAnalyticsParams ?: emptyMap()
                                )

                                // The continuation is resumed only from here, once, on successful
                                // init.
                                cont.resume(Unit)
                            }
                        })
                }
            },
            shouldRetry = { error, _ ->
                error is AdError.FailedToInitializeMediation ||
                    error is AdError.MemoryLimitReached
            }
        )
    }

    /**
     * Folds runtime-resolved test-device IDs into the statically configured ones.
     *
     * MAX's `setTestDeviceAdvertisingIds` expects advertising IDs; when mediation
     * test mode is on, the resolved IDs are merged with the configured ones so
     * ad requests are flagged as test traffic.
     * Resolution runs off the main thread via [deviceIdLookups]; a failed lookup yields
     * null rather than a wrong ID.
     *
     * @param configuredIds Advertising IDs already present in [MaxConfig].
     * @return [configuredIds] merged with the runtime-resolved IDs; unchanged when test mode is off.
     */
    internal suspend fun resolveTestDeviceIds(configuredIds: List<String>): List<String> {
        // With test mode off, no device lookup runs and the configured list is returned as is.
        if (!currentConfig.mediationTestMode) return configuredIds
        val resolved = withContext(Dispatchers.IO) {
            // Each lookup fails independently, and a throwing lookup becomes null instead of
            // aborting the merge. Dispatchers.IO is needed because Tasks.await blocks (up to 5 s
            // for the AppSet id) and throws if called on the main thread.
            deviceIdLookups.map { runCatching { it() }.getOrNull() }
        }
        val merged = MediationTestMode.mergeTestDeviceIds(configuredIds, resolved)
        // The merge only grew the list if a runtime ID was added, so this logs only then.
        if (merged.size > configuredIds.size) {
            WildLogger.log("[Mediation] test mode registered runtime max test_devices=${merged.size}", LogLevel.DEBUG)
        }
        return merged
    }

    /** Runtime resolvers invoked off-main-thread when mediation test mode is on. */
    internal var deviceIdLookups: List<() -> String> = listOf(
        { WildAdsDeviceInfo.getInstance(activity).advertisingId() },
        { Tasks.await(AppSet.getClient(activity).appSetIdInfo, 5, TimeUnit.SECONDS).id },
    )

    /**
     * Applies extra parameters to the SDK settings before initialization.
     *
     * - B2B exclusion: uses "disable_b2b_ad_unit_ids" param when any ad unit has B2B loading disabled.
     * - Filtered ad networks: uses "test_mode_network" param when the list is non-empty.
     */
    internal fun applyExtraParameters(settings: AppLovinSdkSettings) {
        val disabledIds = getDisabledB2bAdUnitIds(maxConfig, currentConfig)
        if (disabledIds.isNotEmpty()) {
            // With no disabled ad units, the parameter is left unset at initialization.
            settings.setExtraParameter(DISABLE_B2B_PARAMETER_KEY, disabledIds)
        }

        val filteredNetworks = maxConfig?.filteredAdNetworks.orEmpty()
        if (filteredNetworks.isNotEmpty()) {
            // This is comma-joined, e.g. ["a", "b"] becomes "a,b".
            settings.setExtraParameter(TEST_MODE_NETWORK_PARAMETER_KEY, filteredNetworks.joinToString(","))
        }
    }

    /**
     * Applies current-config values the SDK settings read live.
     *
     * Called before initialization and again on every live configuration change,
     * so dashboard flips of mute/activity safety reach the running SDK.
     */
    internal fun applyLiveSettings(settings: AppLovinSdkSettings) {
        // A null maxConfig leaves mute and activity-safety settings untouched.
        maxConfig?.let {
            settings.isMuted = it.muted
            settings.setShouldFailAdDisplayIfDontKeepActivitiesIsEnabled(it.failAdDisplayIfDontKeepActivities)
        }
    }

    /**
     * Creates a new banner ad instance for the Max mediation SDK from the first
     * configured banner ad unit.
     *
     * @return A new [MaxBannerAdapter] instance, or `null` if no banner ad unit is configured.
     */
    override fun createBannerAd(): IWildBannerAd? {
        // Only the first banner ad unit is used. A missing list or a null adUnitId yields no
        // banner.
        val adUnitConfig = maxConfig?.bannerAdUnits?.firstOrNull() ?: return null
        return MaxBannerAdapter(
            adUnitId = adUnitConfig.adUnitId ?: return null,
            activity = activity,
            adaptiveBanner = currentConfig.globalBannerPlacementConfig.adaptiveBanner,
            apsController = apsController,
            config = maxConfig
        )
    }

    /** Ad unit ids with MAX B2B loading disabled under the current configuration. */
    private fun disabledB2bSet(): Set<String> =
        disabledB2bAdUnitIdSet(maxConfig, currentConfig)

    /**
     * Creates a new interstitial ad instance for the specified ad unit ID.
     *
     * Creates the underlying `MaxInterstitialAd` directly and passes it to the adapter.
     *
     * @param adUnitId The ad unit identifier for the interstitial placement.
     * @return A new [MaxInterstitialAdapter] instance.
     */
    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd {
        // An id not found in the interstitial list still gets a default AdUnitConfig, so this
        // never fails on an unknown id. Unlike createInterstitialAds, isEnabled is not checked.
        val config = resolveAdUnitConfig(adUnitId, maxConfig?.interstitialAdUnits)
        // A new MaxInterstitialAd is constructed per call.
        val maxAd = MaxInterstitialAd(adUnitId, activity)
        return MaxInterstitialAdapter(
            adUnitConfig = config,
            ad = maxAd,
            activity = activity,
            controller = apsController,
            impressionTriggerConfig = currentConfig.impressionTriggerConfig
        ).also { adapter -> adapter.b2bLoadDisabled = disabledB2bSet().contains(adUnitId) }
    }

    /**
     * Creates interstitial ad instances for all enabled interstitial ad units from the
     * current [MaxConfig].
     *
     * Each adapter is paired with its underlying `MaxInterstitialAd`. Filters out
     * disabled ad units.
     *
     * @return List of [MaxInterstitialAdapter] instances.
     */
    override fun createInterstitialAds(): List<IWildFullScreenAd> {
        // The disabled set is computed once for the whole list, not per ad unit.
        val disabled = disabledB2bSet()
        // A null maxConfig or a missing list yields an empty list. Ad units with isEnabled false
        // are skipped.
        return maxConfig?.interstitialAdUnits?.filter { it.isEnabled }?.map { adUnitConfig ->
            MaxInterstitialAdapter(
                adUnitConfig = adUnitConfig,
                ad = MaxInterstitialAd(adUnitConfig.adUnitId, activity),
                activity = activity,
                controller = apsController,
                impressionTriggerConfig = currentConfig.impressionTriggerConfig
            ).also { adapter -> adapter.b2bLoadDisabled = disabled.contains(adUnitConfig.adUnitId) }
        }?.toMutableList() ?: mutableListOf()
    }

    /**
     * Creates a new rewarded ad instance for the specified ad unit ID.
     *
     * Uses `MaxRewardedAd.getInstance()` directly to obtain the underlying ad.
     *
     * @param adUnitId The ad unit identifier for the rewarded placement.
     * @return A new [MaxRewardedAdapter] instance.
     */
    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd {
        val config = resolveAdUnitConfig(adUnitId, maxConfig?.rewardedAdUnits)
        // The rewarded ad is obtained through MAX's getInstance for this ad unit id, not
        // constructed.
        val maxAd = MaxRewardedAd.getInstance(adUnitId, activity)
        return MaxRewardedAdapter(
            adUnitConfig = config,
            ad = maxAd,
            activity = activity,
            controller = apsController,
            impressionTriggerConfig = currentConfig.impressionTriggerConfig
        ).also { adapter -> adapter.b2bLoadDisabled = disabledB2bSet().contains(adUnitId) }
    }

    /**
     * Creates rewarded ad instances for all enabled rewarded ad units from the
     * current [MaxConfig].
     *
     * Each adapter is paired with its MAX-obtained underlying ad instance. Filters
     * out disabled ad units.
     *
     * @return List of [MaxRewardedAdapter] instances.
     */
    override fun createRewardedAds(): List<IWildFullScreenAd> {
        // The disabled set is computed once for the whole list.
        val disabled = disabledB2bSet()
        return maxConfig?.rewardedAdUnits?.filter { it.isEnabled }?.map { adUnitConfig ->
            val maxAd = MaxRewardedAd.getInstance(adUnitConfig.adUnitId, activity)
            MaxRewardedAdapter(
                adUnitConfig = adUnitConfig,
                ad = maxAd,
                activity = activity,
                controller = apsController,
                impressionTriggerConfig = currentConfig.impressionTriggerConfig
            ).also { adapter -> adapter.b2bLoadDisabled = disabled.contains(adUnitConfig.adUnitId) }
        }?.toMutableList() ?: mutableListOf()
    }

    /**
     * Applies a live configuration change: updates mutable settings only.
     *
     * - Verbose logging, mute and activity-safety flip live on the SDK settings.
     * - The B2B disabled-ad-unit list is re-written from the new config.
     * Filtered ad networks, test devices and the SDK key are applied at
     * initialization only. A one-time warning is logged if the adaptive banner
     * setting changed, since it is also applied at initialization only.
     */
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // This compares against the construction-time banner config, not the previous config.
        // Flipping back to the original value therefore stops counting as a change.
        warnIfAdaptiveBannerChanged(newConfig.globalBannerPlacementConfig)
        // Fields are replaced before the sdk check, so ad factories called later use the new
        // config even when the SDK is not initialized.
        currentConfig = newConfig
        maxConfig = newConfig.maxConfig

        // Before initialization the new values are only stored. initialize() reads maxConfig and
        // currentConfig through applyExtraParameters and applyLiveSettings, so they still reach
        // the SDK then.
        if (!::sdk.isInitialized) return
        // Unlike initialization, which only turns verbose logging on, this also turns it off when
        // the flag is false or maxConfig is null.
        sdk.settings.isVerboseLogging = maxConfig?.verboseLogging == true
        // This writes the parameter even when the list is empty (""), so ad units no longer
        // disabled are cleared. Initialization only sets it when the list is non-empty.
        sdk.settings.setExtraParameter(
            DISABLE_B2B_PARAMETER_KEY,
            getDisabledB2bAdUnitIds(maxConfig, newConfig)
        )
        applyLiveSettings(sdk.settings)
    }

    private fun warnIfAdaptiveBannerChanged(newBannerConfig: BannerPlacementConfig) {
        if (builtBannerConfig.adaptiveBanner == newBannerConfig.adaptiveBanner) return
        // Warn only once per adapter instance.
        if (!adaptiveBannerChangeWarned.compareAndSet(false, true)) return
        WildLogger.log(
            "[Config] adaptive banner setting changed but is applied at initialization; it takes effect on the next session adaptive=${newBannerConfig.adaptiveBanner}",
            LogLevel.WARNING
        )
    }

    /** Applies a consent change live to the running SDK. */
    override fun onConsentChanged() {
        if (!::sdk.isInitialized) return
        // Before initialization, consent is read from ConsentManager by initialize() itself.
        AppLovinPrivacySettings.setHasUserConsent(ConsentManager.getUserConsent(), activity)
    }

    /** Tracks a dictionary-based app event via the Max event service. */
    override fun trackAppEvent(eventName: String, params: Map<String, String>) {
        // Events sent before initialization are dropped silently.
        if (!::sdk.isInitialized) return
        sdk.eventService.trackEvent(eventName, params)
    }

    companion object {
        const val BID_FLOOR_PARAMETER_KEY =  "jC7Fp"
        const val DISABLE_B2B_PARAMETER_KEY = "disable_b2b_ad_unit_ids"
        const val TEST_MODE_NETWORK_PARAMETER_KEY = "test_mode_network"
        const val STOP_RETRIES_PARAMETER_KEY = "disable_auto_retries"

        fun resolveAdUnitConfig(
            adUnitId: String,
            configs: List<AdUnitConfig>?
        ): AdUnitConfig {
            // A missing list or unmatched id yields AdUnitConfig(adUnitId), e.g. "x" not
            // configured gives AdUnitConfig("x").
            return configs?.firstOrNull { it.adUnitId == adUnitId } ?: AdUnitConfig(adUnitId)
        }

        /**
         * Returns the ids of ad units whose MAX B2B loading is disabled: every
         * ad unit of a format whose bid floor config is enabled, plus the ad
         * units flagged individually.
         */
        fun disabledB2bAdUnitIdSet(
            maxConfig: MaxConfig?,
            adsConfig: WildAdsConfig
        ): Set<String> {
            // A format's flag is the enabled state of its bid floor config.
            return disabledB2bAdUnitIdSet(
                maxConfig,
                interstitialB2b = adsConfig.bidFloorConfigFor(AdType.INTERSTITIAL).enabled,
                rewardedB2b = adsConfig.bidFloorConfigFor(AdType.REWARDED).enabled
            )
        }

        /**
         * Config-flag core of [disabledB2bAdUnitIdSet].
         *
         * A format's flag disables B2B for all of its ad units. The per-ad-unit
         * `disableMaxB2bLoad` flag disables B2B for that one ad unit regardless
         * of the format flag.
         */
        fun disabledB2bAdUnitIdSet(
            maxConfig: MaxConfig?,
            interstitialB2b: Boolean,
            rewardedB2b: Boolean
        ): Set<String> {
            // For example, interstitial units A (flag off) and B (flag on), rewarded C (flag off),
            // with interstitialB2b = false and rewardedB2b = true, gives {B, C}. A null maxConfig
            // gives an empty set.
            val interstitialDisabled = maxConfig?.interstitialAdUnits.orEmpty()
                .filter { interstitialB2b || it.disableMaxB2bLoad }
            val rewardedDisabled = maxConfig?.rewardedAdUnits.orEmpty()
                .filter { rewardedB2b || it.disableMaxB2bLoad }
            // toSet drops an id listed under both formats.
            return (interstitialDisabled + rewardedDisabled)
                .map { it.adUnitId }
                .toSet()
        }

        /**
         * This is comma-joined, e.g. {B, C} gives "B,C". An empty set gives "".
         */
        fun getDisabledB2bAdUnitIds(maxConfig: MaxConfig?, adsConfig: WildAdsConfig): String =
            disabledB2bAdUnitIdSet(maxConfig, adsConfig).joinToString(",")

        fun getDisabledB2bAdUnitIds(
            maxConfig: MaxConfig?,
            interstitialB2b: Boolean,
            rewardedB2b: Boolean
        ): String =
            disabledB2bAdUnitIdSet(maxConfig, interstitialB2b, rewardedB2b).joinToString(",")
    }
}
