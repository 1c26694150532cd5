package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.api.PlatformWrapperBuilder
import adsmanager.core.api.WildAdsSDKInfo
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.ImpressionSessionTracker
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.utils.WebViewInfo
import adsmanager.core.utils.WildLogger

import android.os.Bundle

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.singular.sdk.Singular
import com.singular.sdk.SingularAdData

import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Default implementation of [IAnalyticsReporter].
 *
 * Enriches every event with common parameters (timestamps, metadata, runtime ID, memory stats)
 * and sends it to [IPlatformWrapper] for processing.
 */
internal class AnalyticsReporter(
    private val platformWrapper: IPlatformWrapper,
    private val memoryMonitor: IMemoryMonitor
) : IAnalyticsReporter {

    private var metadata: IWildAdsMetadata? = null
    @Volatile private var customEventParams: Map<String, String> = emptyMap()
    /**
     * Entries are never removed, so each colliding key is warned about once for this reporter's
     * lifetime.
     */
    private val warnedCustomParamCollisions = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var excludedEventParams: Set<String> = emptySet()
    private var initializationStartTimestamp: Long? = null
    private var initializationSuccessTimestamp: Long? = null
    private var activeMediationAdapter: IWildMediationAdapter? = null
    private var adsConfig: WildAdsConfig? = null
    /**
     * Generated once per reporter instance. The same value is stamped on every event and on the
     * crash-report session keys.
     */
    val runtimeId: UUID = UUID.randomUUID()

    /** Sink for crash-report breadcrumbs and session keys — see [CrashReportContext]. */
    internal var crashReportContext: CrashReportContext = FirebaseCrashReportContext

    /** Event counter sink — see [AdsTelemetry]. Default [NoOpAdsTelemetry]. */
    internal var telemetry: AdsTelemetry = NoOpAdsTelemetry

    /** Firebase Analytics instance used to log `ad_impression` events, resolved lazily. */
    private val firebaseAnalytics: FirebaseAnalytics by lazy { Firebase.analytics }

    // region MESSAGE:CONFIGURATION:Configuration options set on the reporter.

    /** Stores the active mediation adapter so its ID and version are included in every event. */
    override fun setMediationAdapter(adapter: IWildMediationAdapter) {
        activeMediationAdapter = adapter
    }

    /** Stores user metadata; its dictionary is appended to every event as `user_metadata_`-prefixed keys. */
    override fun setMetadata(metadata: IWildAdsMetadata) {
        this.metadata = metadata
    }

    /**
     * Adds game-set event parameters to be merged into every analytics event. Keyed: a later call
     * with the same key overrides the earlier value. A key that collides with a reserved SDK key
     * overrides the SDK value and is logged once per key.
     */
    override fun setCustomEventParams(params: Map<String, String>) {
        // Builds a new map and swaps the volatile reference, so a send in progress keeps the map
        // it already read. For a repeated key the new value wins: {a=1} plus {a=2, b=3} gives
        // {a=2, b=3}.
        customEventParams = customEventParams + params
    }

    override fun removeCustomEventParams(keys: Set<String>) {
        // Keys that are not present are ignored.
        customEventParams = customEventParams - keys
    }

    override fun clearCustomEventParams() {
        customEventParams = emptyMap()
    }

    /**
     * Stores the keys excluded from every analytics event. Filtered before the event reaches the
     * platform wrapper.
     */
    override fun setExcludedEventParams(keys: Set<String>) {
        // Copied so later changes to the caller's set do not alter the exclusions.
        excludedEventParams = keys.toSet()
    }

    override fun clearExcludedEventParams() {
        excludedEventParams = emptySet()
    }

    /** Caches the config so event-name blacklist / lib-suffix lists can be applied before sending. */
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // The config also gates Singular revenue, Firebase impressions and breadcrumbs. Before the
        // first call all of them run with their defaults.
        adsConfig = newConfig
    }

    // endregion

    // region EVENT:BANNER:Various banner view cycle events.

    override fun bannerStartAutoRefresh(opportunity: BannerViewOpportunity) {
        with(AnalyticsEvents.Banner.StartAutoRefresh(opportunity)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun bannerPauseAutoRefresh(opportunity: BannerViewOpportunity) {
        with(AnalyticsEvents.Banner.PauseAutoRefresh(opportunity)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun bannerCacheFail(opportunity: BannerViewOpportunity, error: AdError, outcome: ApsBidOutcome?) {
        with(AnalyticsEvents.Banner.CacheFail(opportunity, error, outcome)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun bannerCacheSuccess(opportunity: BannerViewOpportunity, adInfo: WildAdInfo, outcome: ApsBidOutcome?, layoutParams: Map<String, String>) {
        with(AnalyticsEvents.Banner.CacheSuccess(opportunity, adInfo, outcome, layoutParams)) { sendAnalyticsEvent(name, parameters) }
    }

    // endregion

    // region EVENT:CACHE:Ad cache operations - Start, Success, Fail, No Fill, Miss, Skip.

    override fun cacheStart(request: CacheRequest) {
        with(AnalyticsEvents.Cache.Start(request)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun cacheSuccess(request: CacheRequest, adInfo: WildAdInfo) {
        // A missing provider is reported as an internal error, which goes through
        // sendAnalyticsEvent first. The success event is still sent afterwards.
        if (request.provider.isNullOrEmpty()) {
            internalError(
                source = "cache-success",
                errorCode = "MissingProvider",
                errorDescription = "mediation=${request.mediation} ad_type=${request.adType} ad_unit=${request.adUnitId}"
            )
        }
        with(AnalyticsEvents.Cache.Success(request, adInfo.revenue)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun cacheFail(request: CacheRequest, error: AdError) {
        with(AnalyticsEvents.Cache.Fail(request, error)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun cacheSkip(mediation: MediationId, adType: AdType, error: AdError, count: Int) {
        val commonParams = AdsCommonParams(mediation.toString(), adType, null, null, null, null)
        with(AnalyticsEvents.Cache.Skip(commonParams, error, count)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun noFill(mediation: MediationId, adType: AdType, placementId: String, reason: NoFillReason) {
        val commonParams = AdsCommonParams(mediation.toString(), adType, null, null, null, null)
        with(AnalyticsEvents.Cache.NoFill(commonParams, placementId, adType, reason)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun cacheMiss(mediation: MediationId, adType: AdType) {
        val commonParams = AdsCommonParams(mediation.toString(), adType, null, null, null, null)
        with(AnalyticsEvents.Cache.Miss(commonParams)) { sendAnalyticsEvent(name, parameters) }
    }

    // endregion

    // region EVENT:VIEW:Ad view lifecycle events including opportunity, display, click, fail, close, reward.

    override fun viewAttempt(params: AdsViewParams) {
        val event = AnalyticsEvents.View.Attempt(params, null)
        sendAnalyticsEvent(event.name, event.parameters, params.customParams)
    }

    override fun viewStart(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo) {
        // The revenue reports below run regardless of the analytics event. The blacklist applies
        // only inside sendAnalyticsEvent, so a blacklisted view start still reports revenue.
        with(AnalyticsEvents.View.Start(adOpportunityParams, adInfo)) {
            sendAnalyticsEvent(name, parameters, adOpportunityParams.customParams)
        }
        // Report the impression's revenue to Singular and Firebase.
        trackSingularRevenue(adInfo)
        trackFirebaseImpression(adInfo)
    }

    override fun viewDisplay(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo) {
        with(AnalyticsEvents.View.Display(adOpportunityParams, adInfo)) {
            sendAnalyticsEvent(name, parameters, adOpportunityParams.customParams)
        }
    }

    override fun bannerViewStart(opportunity: BannerViewOpportunity, adInfo: WildAdInfo, sinceLastImpressionMs: Long?) {
        // The banner impression count is read from ImpressionSessionTracker when this event is
        // built.
        with(
            AnalyticsEvents.View.BannerStart(
                opportunity,
                adInfo,
                sinceLastImpressionMs,
                ImpressionSessionTracker.bannerImpressionCount
            )
        ) {
            // Counted in telemetry only when no time since the last impression is given.
            sendAnalyticsEvent(name, parameters, countEvent = sinceLastImpressionMs == null)
        }
        // Report the impression's revenue to Singular and Firebase.
        trackSingularRevenue(adInfo)
        trackFirebaseImpression(adInfo)
    }

    override fun bannerViewDisplay(opportunity: BannerViewOpportunity, adInfo: WildAdInfo) {
        with(AnalyticsEvents.View.BannerDisplay(opportunity, adInfo)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun viewFail(error: AdError, params: AdOpportunityParams, info: WildAdInfo?) {
        val commonParams = params.getAdsViewParams(info)
        with(AnalyticsEvents.View.Fail(commonParams, error)) {
            sendAnalyticsEvent(name, parameters, params.customParams)
        }
    }

    /**
     * Banner events pass no per-event custom params. Only the global ones from
     * setCustomEventParams are merged.
     */
    override fun bannerViewFail(opportunity: BannerViewOpportunity, error: AdError, adInfo: WildAdInfo) {
        val commonParams = AdsViewParams(
            placement = opportunity.placementName,
            placementAdType = opportunity.adType,
            providerName = adInfo.adNetworkName,
            adUnit = adInfo.adUnitId,
            revenue = adInfo.revenue,
            mediation = adInfo.mediationId.toString(),
            opportunityId = opportunity.id.toString(),
            adType = adInfo.reportedAdType,
            creativeId = adInfo.creativeId
        )
        with(AnalyticsEvents.View.Fail(commonParams, error)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun viewClick(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo) {
        val commonParams = AdsViewParams(
            placement = adOpportunityParams.placementId,
            placementAdType = adOpportunityParams.placementAdType,
            providerName = adInfo.adNetworkName,
            adUnit = adInfo.adUnitId,
            revenue = adInfo.revenue,
            mediation = adInfo.mediationId.toString(),
            opportunityId = adOpportunityParams.opportunityId.toString(),
            adType = adInfo.reportedAdType,
            creativeId = adInfo.creativeId
        )
        with(AnalyticsEvents.View.Click(commonParams, adInfo)) {
            sendAnalyticsEvent(name, parameters, adOpportunityParams.customParams)
        }
    }

    override fun bannerViewClick(opportunity: BannerViewOpportunity, adInfo: WildAdInfo) {
        val commonParams = AdsViewParams(
            placement = opportunity.placementName,
            placementAdType = opportunity.adType,
            providerName = adInfo.adNetworkName,
            adUnit = adInfo.adUnitId,
            revenue = adInfo.revenue,
            mediation = adInfo.mediationId.toString(),
            opportunityId = opportunity.id.toString(),
            adType = adInfo.reportedAdType,
            creativeId = adInfo.creativeId
        )
        with(AnalyticsEvents.View.Click(commonParams, adInfo)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun viewClose(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo) {
        val commonParams = adOpportunityParams.getAdsViewParams(adInfo)
        with(
            AnalyticsEvents.View.Close(
                commonParams,
                adOpportunityParams.millisecondsSinceViewStart(),
                adInfo,
                adOpportunityParams.forceClose
            )
        ) { sendAnalyticsEvent(name, parameters, adOpportunityParams.customParams) }
    }

    override fun viewReward(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo) {
        val commonParams = adOpportunityParams.getAdsViewParams(adInfo)
        with(
            AnalyticsEvents.View.Reward(
                commonParams,
                adOpportunityParams.millisecondsSinceViewStart(),
                adInfo,
                adOpportunityParams.forceClose
            )
        ) { sendAnalyticsEvent(name, parameters, adOpportunityParams.customParams) }
    }

    override fun viewOpportunity(opportunityParams: AdOpportunityParams) {
        with(AnalyticsEvents.View.Opportunity(opportunityParams)) {
            sendAnalyticsEvent(name, parameters, opportunityParams.customParams)
        }
    }

    override fun viewOpportunityFail(error: AdError, opportunityParams: AdOpportunityParams) {
        with(AnalyticsEvents.View.OpportunityFail(error, opportunityParams)) {
            sendAnalyticsEvent(name, parameters, opportunityParams.customParams)
        }
    }

    override fun viewOpportunitySuccess(opportunityParams: AdOpportunityParams) {
        with(AnalyticsEvents.View.OpportunitySuccess(opportunityParams)) {
            sendAnalyticsEvent(name, parameters, opportunityParams.customParams)
        }
    }

    // endregion

    // region EVENT:REWARDED_BUTTON_VIEW:Rewarded ad button view lifecycle.

    override fun rewardedButtonViewOpportunity(placement: String, opportunityId: UUID) {
        with(AnalyticsEvents.RewardedButtonView.Opportunity(placement, opportunityId)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun rewardedButtonViewStart(placement: String, opportunityId: UUID) {
        with(AnalyticsEvents.RewardedButtonView.Start(placement, opportunityId)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun rewardedButtonViewFail(placement: String, opportunityId: UUID, error: AdError) {
        with(AnalyticsEvents.RewardedButtonView.Fail(placement, opportunityId, error)) { sendAnalyticsEvent(name, parameters) }
    }

    // endregion

    // region EVENT:USER_CONSENT:Events related to changes to user consent for the SDK.

    override fun userConsentUpdate(analyticsConsent: Boolean, adsConsent: Boolean) {
        with(AnalyticsEvents.UserConsent.Update(analyticsConsent, adsConsent)) { sendAnalyticsEvent(name, parameters) }
    }

    // endregion

    // region EVENT:INITIALIZATION:SDK core initialization metrics.

    override fun initializationStart() {
        // Stored before sending, so the start event itself carries
        // milliseconds_since_initialization_start near 0. A repeated start resets the base for all
        // later events.
        initializationStartTimestamp = System.currentTimeMillis()
        with(AnalyticsEvents.Initialization.Start(webViewVersion = WebViewInfo.version)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun initializationSuccess(initStartTime: Long) {
        // Stored before sending, so the success event carries
        // milliseconds_since_initialization_success near 0.
        initializationSuccessTimestamp = System.currentTimeMillis()
        with(AnalyticsEvents.Initialization.Success(initStartTime, PlatformWrapperBuilder.analyticsStackName(platformWrapper))) {
            sendAnalyticsEvent(name, parameters)
        }
    }

    override fun initializationFail(initStartTime: Long, attempt: Int, error: AdError, reason: SdkInitFailureReason?) {
        with(AnalyticsEvents.Initialization.Fail(error, attempt, initStartTime, reason, PlatformWrapperBuilder.analyticsStackName(platformWrapper))) {
            // Ordinary retry-loop failures are not counted in telemetry.
            val countedInTelemetry = reason != SdkInitFailureReason.CONFIG_FETCH_ATTEMPT_FAILED
            sendAnalyticsEvent(name, parameters, countEvent = countedInTelemetry)
        }
    }

    override fun configFetch(
        mediation: String,
        playerId: String,
        configSource: String,
        trigger: String,
        durationMs: Long,
        succeeded: Boolean,
        errorCode: String?,
        errorMessage: String?
    ) {
        with(
            AnalyticsEvents.Initialization.ConfigFetch(
                mediation,
                playerId,
                configSource,
                trigger,
                durationMs,
                succeeded,
                errorCode,
                errorMessage
            )
        ) { sendAnalyticsEvent(name, parameters) }
    }

    override fun configInvalid(mediation: String, field: String, value: String, reason: String) {
        with(AnalyticsEvents.Initialization.ConfigInvalid(mediation, field, value, reason)) {
            sendAnalyticsEvent(name, parameters)
        }
    }

    private fun logFirebaseBreadcrumb(eventName: String, params: Map<String, String>) {
        val telemetryConfig = adsConfig?.telemetryConfig
        // With no config yet, breadcrumbs stay on. Only a received config with breadcrumbs
        // disabled turns them off.
        if (telemetryConfig != null && !telemetryConfig.firebaseBreadcrumbsEnabled) return
        // A configured list replaces the default list rather than adding to it.
        val eventList = telemetryConfig?.firebaseBreadcrumbEvents ?: FirebaseBreadcrumbs.DEFAULT_EVENTS
        if (eventName !in eventList) return
        crashReportContext.logEvent(eventName, params)
    }

    override fun setCrashReportKeys(projectId: String, environment: String, playerId: String): SdkSessionKeys {
        val keys = SdkSessionKeys(
            runtimeId = runtimeId.toString(),
            userId = playerId,
            firstInstallId = platformWrapper.firstInstallId,
            projectId = projectId,
            environment = environment,
            webViewVersion = WebViewInfo.version,
        )
        crashReportContext.setSessionKeys(keys)
        return keys
    }

    override fun mediationInitializationStart(mediationId: String, sdkVersion: String) {
        with(AnalyticsEvents.Initialization.MediationStart(mediationId, sdkVersion, ConsentManager.userConsent)) {
            sendAnalyticsEvent(name, parameters)
        }
    }

    override fun mediationInitializationSuccess(
        mediationId: String,
        sdkVersion: String,
        startTimestamp: Long,
        extraParams: Map<String, String>
    ) {
        with(
            AnalyticsEvents.Initialization.MediationSuccess(
                mediationId,
                sdkVersion,
                startTimestamp,
                ConsentManager.userConsent,
                extraParams
            )
        ) { sendAnalyticsEvent(name, parameters) }
    }

    override fun mediationInitializationFail(
        mediationId: String,
        sdkVersion: String,
        startTimestamp: Long,
        error: AdError
    ) {
        with(AnalyticsEvents.Initialization.MediationFail(mediationId, sdkVersion, startTimestamp, error)) {
            sendAnalyticsEvent(name, parameters)
        }
    }

    /**
     * The message may be null and simpleName is empty for anonymous classes; both are passed on as
     * they are.
     */
    fun webViewPreloadFail(mediationId: String, sdkVersion: String, error: Throwable) {
        with(
            AnalyticsEvents.Initialization.WebViewPreloadFail(
                mediationId,
                sdkVersion,
                error.javaClass.simpleName,
                error.message
            )
        ) { sendAnalyticsEvent(name, parameters) }
    }

    // endregion

    // region EVENT:BANNER:Various banner view cycle events.

    override fun bannerViewOpportunityStart(opportunity: BannerViewOpportunity) {
        with(AnalyticsEvents.Banner.ViewOpportunityStart(opportunity)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun bannerViewOpportunityStop(opportunity: BannerViewOpportunity) {
        with(AnalyticsEvents.Banner.ViewOpportunityStop(opportunity)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun bannerViewOpportunityFail(opportunity: BannerViewOpportunity, error: AdError) {
        with(AnalyticsEvents.Banner.ViewOpportunityFail(opportunity, error)) { sendAnalyticsEvent(name, parameters) }
    }

    // endregion

    // region EVENT:AD_UNDERLAY:Ad underlay lifecycle events.

    override fun adUnderlaySkipped(opportunityParams: AdOpportunityParams) {
        with(AnalyticsEvents.AdUnderlay.Skipped(opportunityParams)) { sendAnalyticsEvent(name, parameters, opportunityParams.customParams) }
    }

    // endregion

    // region EVENT:CUSTOM_IMPRESSION:Creative impression reported by the feed.

    override fun customImpression(impression: CustomAdImpression) {
        // Sent without telemetry counting and without the mediation keys.
        with(AnalyticsEvents.CustomImpression.Start(impression)) {
            // MEDIATION_KEYS are removed after custom params are merged, so a game-set mediation
            // or sdkVersion is dropped from this event as well.
            sendAnalyticsEvent(name, parameters, countEvent = false, excludedKeys = MEDIATION_KEYS)
        }
        // A reported revenue is forwarded to Singular and Firebase under the custom platform.
        impression.revenue?.let { revenue ->
            trackSingularRevenue(impression.source, impression.currency, revenue)
            // Falls back to the placement when the provider placement ID is empty.
            val unitName = impression.providerPlacementId.ifEmpty { impression.placement }
            // An empty adType becomes a null format, so ad_format is left out of the Firebase
            // event.
            trackFirebaseImpression(
                platformToLog = CUSTOM_AD_PLATFORM,
                source = impression.source,
                unitName = unitName,
                format = impression.adType.ifEmpty { null },
                currency = impression.currency,
                value = revenue
            )
        }
    }

    // endregion

    // region Private helpers

    /**
     * Sends an event to the platform wrapper with all common enrichment parameters appended.
     *
     * Applies the event-name blacklist, appends the lib suffix where required, mirrors the event
     * into the local [DebugAnalyticsEventStore] for the debug inspector, and — unless [countEvent]
     * is false — records a counter via [adsmanager.core.telemetry.AdsTelemetry] and a breadcrumb.
     */
    private fun sendAnalyticsEvent(
        name: String,
        params: Map<String, String>,
        customParams: Map<String, String> = emptyMap(),
        countEvent: Boolean = true,
        excludedKeys: Set<String> = emptySet()
    ) {
        var eventName = name
        // Counted before the blacklist/suffix logic, so a deny-listed or suffix-renamed event
        // is still counted by its original name.
        if (countEvent) {
            // Telemetry and breadcrumbs get only the event's own params. The common fields, custom
            // params and exclusions are added further down and never reach either sink.
            telemetry.countEvent(eventName, params)
            logFirebaseBreadcrumb(eventName, params)
        }

        // Read once into a local so the blacklist and the suffix check use the same config even if
        // onConfigurationChanged replaces it meanwhile. Until a config arrives both steps are
        // skipped and every event goes out under its own name.
        val cfg = adsConfig
        if (cfg != null) {
            // Apply event-name blacklist — match regex pattern, or exact name if the pattern is invalid
            val blacklisted = cfg.analyticsBlacklist.any { pattern ->
                try { eventName.matches(Regex(pattern)) } catch (_: Exception) { pattern == eventName }
            }
            // A blacklisted event reaches neither the platform wrapper nor the debug store, though
            // telemetry above has already counted it. The blacklist runs before the suffix, so its
            // patterns see the unsuffixed name and a dropped event is never renamed.
            if (blacklisted) return

            // Apply lib suffix — append "_lib" to matching event names
            val needsSuffix = cfg.analyticsLibSuffixList.any { pattern ->
                try { eventName.matches(Regex(pattern)) } catch (_: Exception) { pattern == eventName }
            }
            // Patterns must match the whole name, as with the blacklist. "view_.*" turns
            // "view_start" into "view_start_lib", while "view" alone matches nothing longer.
            if (needsSuffix) eventName = "${eventName}_lib"
        }

        // enrichParams works on a copy, so the caller's params map stays unchanged. Merging and
        // exclusions below act only on that copy.
        val enriched = enrichParams(params)

        // Runs after enrichment so a game key can override an SDK key. It runs before the
        // exclusions so an excluded key is removed whichever side set it.
        mergeCustomParams(enriched, customParams)
        if (excludedEventParams.isNotEmpty()) enriched.keys.removeAll(excludedEventParams)
        // Per-call exclusions run last, after the global ones. customImpression uses them to strip
        // the adapter's mediation and sdkVersion.
        if (excludedKeys.isNotEmpty()) enriched.keys.removeAll(excludedKeys)

        // The wrapper and the debug store receive the same map instance under the possibly
        // suffixed name.
        platformWrapper.sendAnalyticsEvent(eventName, enriched)
        DebugAnalyticsEventStore.shared.addEvent(DebugAnalyticsEvent(eventName = eventName, parameters = enriched))
    }

    /**
     * Merges game-set custom event params (global [customEventParams] first, then per-event [perEvent])
     * into [enriched]. Skips blank keys; a key that collides with a reserved SDK key overrides the SDK
     * value and is logged once per distinct key.
     */
    private fun mergeCustomParams(enriched: MutableMap<String, String>, perEvent: Map<String, String>) {
        // A single read of the volatile field. A setCustomEventParams call that lands during this
        // send affects the next event, not this one.
        val globalParams = customEventParams
        // Nothing to merge, so the key-set copy is skipped.
        if (globalParams.isEmpty() && perEvent.isEmpty()) return
        // Snapshot of the SDK keys only, taken before any custom param is applied. A per-event key
        // that repeats a global custom key therefore overrides it without a warning; one that
        // repeats an SDK key warns.
        val reserved = HashSet(enriched.keys)
        applyCustomParams(enriched, globalParams, reserved)
        applyCustomParams(enriched, perEvent, reserved)
    }

    private fun applyCustomParams(
        enriched: MutableMap<String, String>,
        params: Map<String, String>,
        reserved: Set<String>
    ) {
        for ((key, value) in params) {
            // Only the empty key is skipped; a key made of spaces is still applied.
            if (key.isEmpty()) continue
            // The warning is logged once per key, but the override itself happens on every event.
            if (reserved.contains(key) && warnedCustomParamCollisions.add(key)) {
                WildLogger.log(
                    "[Analytics] a custom param overrides a reserved SDK key; " +
                        "using the game value key=$key",
                    LogLevel.WARNING
                )
            }
            enriched[key] = value
        }
    }

    /** Reports the ad's revenue (USD) to Singular, gated on [WildAdsConfig.trackSingularRevenue]. */
    private fun trackSingularRevenue(info: WildAdInfo) =
        trackSingularRevenue(info.adNetworkName, "USD", info.revenue)

    /** Reports revenue to Singular unless disabled by the config gate. */
    private fun trackSingularRevenue(source: String, currency: String, revenue: Double) {
        // With no config yet the gate is open and revenue is reported. Only a received config with
        // the flag off blocks it.
        adsConfig?.let { if (!it.trackSingularRevenue) return }
        try {
            Singular.adRevenue(SingularAdData(source, currency, revenue))
        } catch (_: Throwable) {
            // Drop the report rather than crash.
        }
    }

    /**
     * Logs the ad impression to Firebase Analytics as an `ad_impression` event (fields:
     * `ad_platform` / `ad_source` / `ad_unit_name` / `ad_format` / `currency` / `value`).
     * Gated on [WildAdsConfig.trackFirebaseAnalytics].
     */
    private fun trackFirebaseImpression(info: WildAdInfo) =
        trackFirebaseImpression(
            platformToLog = info.mediationId.toString(),
            source = info.adNetworkName,
            unitName = info.adUnitId,
            format = firebaseAdFormat(info.reportedAdType),
            currency = "USD",
            value = info.revenue
        )

    /** Logs the `ad_impression` event with the given fields. */
    private fun trackFirebaseImpression(
        platformToLog: String,
        source: String,
        unitName: String,
        format: String?,
        currency: String,
        value: Double
    ) {
        // Same gate rule as for Singular: while no config is set, the impression is logged.
        adsConfig?.let { if (!it.trackFirebaseAnalytics) return }
        try {
            val params = Bundle().apply {
                putString(FirebaseAnalytics.Param.AD_PLATFORM, platformToLog)
                putString(FirebaseAnalytics.Param.AD_SOURCE, source)
                putString(FirebaseAnalytics.Param.AD_UNIT_NAME, unitName)
                // ad_format is only set when known.
                if (format != null) putString(FirebaseAnalytics.Param.AD_FORMAT, format)
                putString(FirebaseAnalytics.Param.CURRENCY, currency)
                putDouble(FirebaseAnalytics.Param.VALUE, value)
            }
            // The first call here resolves the lazy Firebase instance. Nothing touches Firebase
            // Analytics before an impression is tracked.
            firebaseAnalytics.logEvent("ad_impression", params)
        } catch (e: Throwable) {
            // Drop silently rather than crash.
        }
    }

    /** Maps the opportunity ad type to Firebase's `ad_format` vocabulary. */
    private fun firebaseAdFormat(type: AdType): String = when (type) {
        // The when has no else branch, so a new AdType constant fails to compile here until it is
        // given a format.
        AdType.INTERSTITIAL -> "Interstitial"
        AdType.REWARDED -> "RewardedVideo"
        AdType.BANNER -> "Banner"
    }

    /**
     * Enriches raw event parameters with common fields: mandatory identifiers and keys, timestamps,
     * memory stats, user metadata, and active adapter info (ID + SDK version).
     */
    private fun enrichParams(params: Map<String, String>): MutableMap<String, String> {
        // Event params are copied first, so an event key that shares a name with a common field
        // below, such as runtime_id or mediation, is overwritten by the SDK value.
        val enriched = params.toMutableMap()
        enriched["runtime_id"] = runtimeId.toString()
        enriched["first_install_id"] = platformWrapper.firstInstallId
        enriched["wild_ads_sdk_version"] = WildAdsSDKInfo.VERSION

        // Without an adapter set, sdkVersion and mediation come only from the event's own params,
        // if present.
        activeMediationAdapter?.let {
            enriched["sdkVersion"] = it.version
            enriched["mediation"] = it.id.toString()
        }

        // Measured at send time on the wall clock. A start stored at 10000 and an event sent at
        // 13500 gives "3500".
        initializationStartTimestamp?.let {
            enriched["milliseconds_since_initialization_start"] = (System.currentTimeMillis() - it).toString()
        }
        initializationSuccessTimestamp?.let {
            enriched["milliseconds_since_initialization_success"] = (System.currentTimeMillis() - it).toString()
        }

        // The prefix keeps metadata apart from SDK keys: a metadata key "level" is sent as
        // "user_metadata_level".
        metadata?.toDictionary()?.forEach { (key, value) ->
            enriched["user_metadata_$key"] = value
        }

        // Sampled on every event, so each one carries the memory state at its own send time.
        val (freeMemory, usedMemory, totalMemory) = memoryMonitor.getDeviceMemoryMB()

        enriched["free_memory_mb"] = (freeMemory).toString()
        enriched["used_memory_mb"] = (usedMemory).toString()
        enriched["total_memory_mb"] = (totalMemory).toString()

        return enriched
    }

    // endregion

    // region EVENT:INTERNAL:SDK's runtime errors reported as events

    override fun internalError(source: String, errorCode: String, errorDescription: String) {
        // Logged before sending, so the error appears in the log even when the blacklist drops the
        // event.
        WildLogger.log("[Analytics] internal error source=$source error_code=$errorCode $errorDescription", LogLevel.ERROR)
        val event = AnalyticsEvents.Internal.Error(
            source = source,
            errorCode = errorCode,
            errorDescription = errorDescription
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    // endregion

    private companion object {
        /** `platform` value used for feed custom-creative impressions. */
        @Deprecated("placeholder platform for custom-creative impressions")
        const val CUSTOM_AD_PLATFORM = "custom"

        /** Keys stripped from custom-creative impression events. */
        val MEDIATION_KEYS = setOf("mediation", "sdkVersion")
    }
}
