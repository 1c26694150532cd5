/*
 * Declares the reporting calls for the ad SDK's analytics events, grouped by stage: core session
 * setup, initialization, configuration, full-screen ad opportunities and views, banners, rewarded
 * buttons, caching and custom events. Most calls take the context objects the caller already has,
 * such as AdOpportunityParams, BannerViewOpportunity, CacheRequest, WildAdInfo or AdError, so each
 * event carries that state. Paired calls, such as a start followed by a success or fail, let one
 * stage be reported with its outcome. Several parameters have defaults, so callers can leave out
 * optional detail.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.configuration.MediationId
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import java.util.UUID

/**
 * Because it extends IConfigObserver, any implementation must also provide the members that
 * interface declares.
 */
interface IAnalyticsReporter : IConfigObserver {
    // SDK — Core
    fun setCrashReportKeys(gameId: String, sdkEnvironment: String, playerId: String): SdkSessionKeys
    /**
     * Custom params and excluded keys are separate collections: custom params can be set, removed
     * by key or cleared, while excluded keys can only be set or cleared.
     */
    fun setCustomEventParams(params: Map<String, String>)
    fun setExcludedEventParams(keys: Set<String>)
    fun removeCustomEventParams(keys: Set<String>)
    fun clearCustomEventParams()
    fun clearExcludedEventParams()
    /**
     * Analytics consent and ads consent are passed as two independent flags, so either can be
     * granted without the other.
     */
    fun userConsentUpdate(analyticsConsent: Boolean, adsConsent: Boolean)

    // SDK — Initialization
    fun setMetadata(metadata: IWildAdsMetadata)
    /**
     * The adapter is passed as IWildMediationAdapter, so which mediation network is used is
     * decided by the caller.
     */
    fun setMediationAdapter(adapter: IWildMediationAdapter)
    fun initializationStart()
    /**
     * Success and fail both take the caller's recorded start time rather than a duration.
     */
    fun initializationSuccess(initStartTime: Long)
    /**
     * The reason defaults to null, so a failure can be reported with only the AdError and retry
     * count.
     */
    fun initializationFail(initStartTime: Long, retries: Int, error: AdError, reason: SdkInitFailureReason? = null)
    fun mediationInitializationStart(mediationId: String, sdkVersion: String)
    /**
     * extraParams defaults to an empty map, so callers with no extra detail can omit it.
     */
    fun mediationInitializationSuccess(mediationId: String, sdkVersion: String, startTimestamp: Long, extraParams: Map<String, String> = emptyMap())
    fun mediationInitializationFail(mediationId: String, sdkVersion: String, startTimestamp: Long, error: AdError)

    // SDK — Configuration
    fun configFetch(mediation: String, playerId: String, source: String, trigger: String, durationMs: Long, isHit: Boolean, errorCode: String? = null, errorMessage: String? = null)
    fun configInvalid(mediation: String, field: String, value: String, reason: String)

    // Standard Events — View Opportunity
    fun viewOpportunity(opportunityParams: AdOpportunityParams)
    /**
     * The error comes before the opportunity params here, unlike the success call.
     */
    fun viewOpportunityFail(error: AdError, params: AdOpportunityParams)
    fun viewOpportunitySuccess(opportunityParams: AdOpportunityParams)
    fun adUnderlaySkipped(opportunityParams: AdOpportunityParams)

    // Standard Events — View
    fun viewStart(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    fun viewDisplay(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    fun viewClick(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    /**
     * Ad info defaults to null, so a view failure can be reported without ad details.
     */
    fun viewFail(error: AdError, params: AdOpportunityParams, info: WildAdInfo? = null)
    fun viewClose(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    fun viewReward(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    fun viewAttempt(params: AdsViewParams)
    /**
     * No-fill is keyed by mediation, ad type and placement rather than by opportunity params, with
     * the cause taken from NoFillReason.
     */
    fun noFill(mediationId: MediationId, adType: AdType, placementId: String, reason: NoFillReason)

    // Standard Events — Banner View
    fun bannerViewOpportunityStart(opportunity: BannerViewOpportunity)
    /**
     * The time since the last impression is nullable, which covers a banner that has no earlier
     * impression to measure from.
     */
    fun bannerViewStart(opportunity: BannerViewOpportunity, adInfo: WildAdInfo, sinceLastImpressionMs: Long?)
    fun bannerViewDisplay(opportunity: BannerViewOpportunity, adInfo: WildAdInfo)
    fun bannerViewFail(opportunity: BannerViewOpportunity, error: AdError, adInfo: WildAdInfo)
    fun bannerViewClick(opportunity: BannerViewOpportunity, adInfo: WildAdInfo)
    fun bannerViewOpportunityFail(bannerViewOpportunity: BannerViewOpportunity, error: AdError)
    fun bannerStartAutoRefresh(opportunity: BannerViewOpportunity)
    fun bannerPauseAutoRefresh(opportunity: BannerViewOpportunity)
    fun bannerViewOpportunityStop(opportunity: BannerViewOpportunity)

    // Standard Events — Rewarded Button
    fun rewardedButtonViewOpportunity(placementId: String, opportunityId: UUID)
    fun rewardedButtonViewStart(placementId: String, opportunityId: UUID)
    fun rewardedButtonViewFail(placementId: String, opportunityId: UUID, error: AdError)

    // Standard Events — Cache
    fun cacheStart(request: CacheRequest)
    fun cacheSuccess(request: CacheRequest, adInfo: WildAdInfo)
    fun cacheFail(request: CacheRequest, error: AdError)
    fun cacheMiss(mediation: MediationId, adType: AdType)
    fun cacheSkip(mediation: MediationId, adType: AdType, error: AdError, count: Int)
    /**
     * The APS bid outcome defaults to null and the layout params default to an empty map, so a
     * plain banner cache success needs only the opportunity and ad info.
     */
    fun bannerCacheSuccess(opportunity: BannerViewOpportunity, adInfo: WildAdInfo, outcome: ApsBidOutcome? = null, layoutParams: Map<String, String> = emptyMap())
    fun bannerCacheFail(opportunity: BannerViewOpportunity, error: AdError, outcome: ApsBidOutcome? = null)

    // Custom Events
    fun customImpression(impression: CustomAdImpression)
    /**
     * Every argument is a free-form string, so the source and error code are not tied to any enum.
     */
    fun internalError(source: String, errorCode: String, errorDescription: String)
}
