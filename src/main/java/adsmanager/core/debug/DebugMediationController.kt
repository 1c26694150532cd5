/*
 * Wraps a mediation controller so that its initialization can be made to fail on demand while
 * debugging. Every other member forwards unchanged to the wrapped controller, including ad
 * loading, showing, readiness queries and banner handling. The fault is injected ahead of the
 * delegate, so after a forced failure the wrapped controller has never been initialized, and later
 * calls still reach it in that state. The error is an AdError.FailedToInitializeMediation, the
 * type already declared for a real failure, so callers handle it through their ordinary path.
 */
package adsmanager.core.debug

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.LoadTimelineRecorder
import adsmanager.core.mediation.AdUnitLoadStateSnapshot
import adsmanager.core.mediation.IMediationController
import adsmanager.core.mediation.WildAdInfo

/**
 * Decorates an [IMediationController]:
 *   * injects a forced mediation-init error when [SdkDebugHooks.forceMediationError] is on,
 *   * forwards everything else unchanged.
 */
internal class DebugMediationController(private val delegate: IMediationController) : IMediationController {

    @Throws(AdError.FailedToInitializeMediation::class, AdError.MediationNotAvailable::class)
    override suspend fun initialize(config: WildAdsConfig, delegate: IAdsDelegate?) {
        // Checks SdkDebugHooks.forceMediationError, and when it is set, throws before the wrapped
        // controller's initialize is called at all.
        SdkDebugHooks.maybeThrowForcedMediationError()
        // The this. prefix is required, because a bare delegate would name the nullable
        // IAdsDelegate parameter instead of the wrapped controller.
        this.delegate.initialize(config, delegate)
    }

    override fun destroyBanner() = delegate.destroyBanner()

    override fun getDisplayedBannerSize(): BannerAdSize? = delegate.getDisplayedBannerSize()

    override fun getInterstitialAdUnitIds(): List<String> = delegate.getInterstitialAdUnitIds()

    override fun getLoadBehavior(): String = delegate.getLoadBehavior()

    override fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> = delegate.getLoadStateSnapshots()

    override fun getLoadTimeline(): List<LoadTimelineRecorder.Entry> = delegate.getLoadTimeline()

    override fun getMediationId(): MediationId = delegate.getMediationId()

    override fun getPrioritizedInterstitialAds(): List<WildAdInfo> =
        delegate.getPrioritizedInterstitialAds()

    override fun getPrioritizedRewardedAds(): List<WildAdInfo> =
        delegate.getPrioritizedRewardedAds()

    override fun getRewardedAdUnitIds(): List<String> = delegate.getRewardedAdUnitIds()

    override fun getSpecificAdInfo(adUnitId: String, adType: AdType): WildAdInfo? =
        delegate.getSpecificAdInfo(adUnitId, adType)

    override fun hideBanner() = delegate.hideBanner()

    override fun isInterstitialAdReady(): Boolean = delegate.isInterstitialAdReady()

    override fun isInterstitialAdReady(placementId: String): Boolean =
        delegate.isInterstitialAdReady(placementId)

    override fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean =
        delegate.isInterstitialAdUnitLoaded(adUnitId)

    override fun isRewardedAdCached(): Boolean = delegate.isRewardedAdCached()

    override fun isRewardedAdReady(placementId: String): Boolean =
        delegate.isRewardedAdReady(placementId)

    override fun isRewardedAdUnitLoaded(adUnitId: String): Boolean =
        delegate.isRewardedAdUnitLoaded(adUnitId)

    override fun isShowingFullScreenAd(): Boolean = delegate.isShowingFullScreenAd()

    /**
     * Loading does not consult the debug hooks, so any IncompatibleConfig or
     * MediationNotInitialized error comes from the wrapped controller.
     */
    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    override fun loadInterstitialAdUnit(adUnitId: String) = delegate.loadInterstitialAdUnit(adUnitId)

    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    override fun loadRewardedAdUnit(adUnitId: String) = delegate.loadRewardedAdUnit(adUnitId)

    override fun onConfigurationChanged(newConfig: WildAdsConfig) =
        delegate.onConfigurationChanged(newConfig)

    override fun onConsentChanged() = delegate.onConsentChanged()

    override fun reevaluateBanner() = delegate.reevaluateBanner()

    override fun setMetadata(metadata: IWildAdsMetadata) =
        delegate.setMetadata(metadata)

    override fun showBanner(positions: BannerPositions) = delegate.showBanner(positions)

    /**
     * The wrapper callback is passed on as it is, so the wrapped controller alone decides when it
     * runs and with which error.
     */
    override fun showFullScreenAd(
        adOpportunityParams: AdOpportunityParams,
        onAdDisplayed: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayedWrapper: (AdError?, AdOpportunityParams) -> Unit
    ) = delegate.showFullScreenAd(adOpportunityParams, onAdDisplayed, onAdClosed, onAdDisplayedWrapper)

    override fun startCachingVideoAds() = delegate.startCachingVideoAds()

    override fun trackAppEvent(eventName: String, params: Map<String, String>) =
        delegate.trackAppEvent(eventName, params)
}
