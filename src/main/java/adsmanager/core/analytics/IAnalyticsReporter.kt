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
 * Also an IConfigObserver, so one implementation receives configuration changes alongside the SDK,
 * view, banner and cache events declared here.
 */
internal interface IAnalyticsReporter : IConfigObserver {
    // SDK — Core
    fun setCrashReportKeys(reportKey: String, reportValue: String, reportExtra: String): SdkSessionKeys
    fun setCustomEventParams(params: Map<String, String>)
    fun setExcludedEventParams(keys: Set<String>)
    fun removeCustomEventParams(keys: Set<String>)
    fun clearCustomEventParams()
    fun clearExcludedEventParams()
    /**
     * Consent and opt-out are separate flags, so both are passed on every update.
     */
    fun userConsentUpdate(consentGiven: Boolean, optedOut: Boolean)

    // SDK — Initialization
    fun setMetadata(metadata: IWildAdsMetadata)
    fun setMediationAdapter(adapter: IWildMediationAdapter)
    fun initializationStart()
    fun initializationSuccess(durationMs: Long)
    /**
     * reason defaults to null for failures that fit no SdkInitFailureReason; attempts is reported
     * alongside the elapsed durationMs.
     */
    fun initializationFail(durationMs: Long, attempts: Int, error: AdError, reason: SdkInitFailureReason? = null)
    fun mediationInitializationStart(mediationName: String, adapterVersion: String)
    /**
     * params defaults to an empty map, so callers with no extra details can omit it.
     */
    fun mediationInitializationSuccess(mediationName: String, adapterVersion: String, durationMs: Long, params: Map<String, String> = emptyMap())
    fun mediationInitializationFail(mediationName: String, adapterVersion: String, durationMs: Long, error: AdError)

    // SDK — Configuration
    fun configFetch(url: String, projectId: String, environment: String, playerId: String, durationMs: Long, isSuccess: Boolean, errorCode: String? = null, errorMessage: String? = null)
    fun configInvalid(url: String, projectId: String, environment: String, playerId: String)

    // Standard Events — View Opportunity
    fun viewOpportunity(params: AdOpportunityParams)
    fun viewOpportunityFail(error: AdError, params: AdOpportunityParams)
    fun viewOpportunitySuccess(params: AdOpportunityParams)
    fun adUnderlaySkipped(params: AdOpportunityParams)

    // Standard Events — View
    fun viewStart(params: AdOpportunityParams, info: WildAdInfo)
    fun viewDisplay(params: AdOpportunityParams, info: WildAdInfo)
    fun viewClick(params: AdOpportunityParams, info: WildAdInfo)
    /**
     * info is optional here, unlike the other view events, so a failure can be reported without a
     * WildAdInfo.
     */
    fun viewFail(error: AdError, params: AdOpportunityParams, info: WildAdInfo? = null)
    fun viewClose(params: AdOpportunityParams, info: WildAdInfo)
    fun viewReward(params: AdOpportunityParams, info: WildAdInfo)
    fun viewAttempt(params: AdsViewParams)
    /**
     * Unlike the view events, this takes no AdOpportunityParams, and reason is limited to the
     * NoFillReason values.
     */
    fun noFill(mediationId: MediationId, adType: AdType, placement: String, reason: NoFillReason)

    // Standard Events — Banner View
    fun bannerViewOpportunityStart(opportunity: BannerViewOpportunity)
    /**
     * loadTimeMs is nullable, so a banner start can be reported without a measured load time.
     */
    fun bannerViewStart(opportunity: BannerViewOpportunity, info: WildAdInfo, loadTimeMs: Long?)
    fun bannerViewDisplay(opportunity: BannerViewOpportunity, info: WildAdInfo)
    fun bannerViewFail(opportunity: BannerViewOpportunity, error: AdError, info: WildAdInfo)
    fun bannerViewClick(opportunity: BannerViewOpportunity, info: WildAdInfo)
    fun bannerViewOpportunityFail(opportunity: BannerViewOpportunity, error: AdError)
    fun bannerStartAutoRefresh(opportunity: BannerViewOpportunity)
    fun bannerPauseAutoRefresh(opportunity: BannerViewOpportunity)
    fun bannerViewOpportunityStop(opportunity: BannerViewOpportunity)

    // Standard Events — Rewarded Button
    fun rewardedButtonViewOpportunity(placement: String, requestId: UUID)
    fun rewardedButtonViewStart(placement: String, requestId: UUID)
    fun rewardedButtonViewFail(placement: String, requestId: UUID, error: AdError)

    // Standard Events — Cache
    fun cacheStart(request: CacheRequest)
    fun cacheSuccess(request: CacheRequest, info: WildAdInfo)
    fun cacheFail(request: CacheRequest, error: AdError)
    fun cacheMiss(mediationId: MediationId, adType: AdType)
    /**
     * reason here is a plain Int, not an enum like NoFillReason.
     */
    fun cacheSkip(mediationId: MediationId, adType: AdType, error: AdError, reason: Int)
    /**
     * outcome defaults to null, so banners cached without an ApsBidOutcome still report success or
     * failure.
     */
    fun bannerCacheSuccess(opportunity: BannerViewOpportunity, info: WildAdInfo, outcome: ApsBidOutcome? = null, params: Map<String, String> = emptyMap())
    fun bannerCacheFail(opportunity: BannerViewOpportunity, error: AdError, outcome: ApsBidOutcome? = null)

    // Custom Events
    fun customImpression(impression: CustomAdImpression)
    fun internalError(errorCode: String, message: String, details: String)
}
