package adsmanager.core.mediation

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.LoadTimelineRecorder

/**
 * Also receives configuration changes through IConfigObserver.
 */
interface IMediationController : IConfigObserver {
    fun getMediationId(): MediationId

    /**
     * Throws if the mediation cannot initialize or is not available.
     */
    @Throws(AdError.FailedToInitializeMediation::class, AdError.MediationNotAvailable::class)
    suspend fun initialize(config: WildAdsConfig, adsDelegate: IAdsDelegate?)

    fun setMetadata(metadata: IWildAdsMetadata)

    fun onConsentChanged()

    fun startCachingVideoAds()

    /**
     * Forwards an app event to the mediation SDK.
     */
    fun trackAppEvent(eventName: String, params: Map<String, String>)

    fun showBanner(positions: BannerPositions)

    fun hideBanner()

    fun reevaluateBanner()

    fun destroyBanner()

    fun isShowingFullScreenAd(): Boolean

    /**
     * Without an id, this checks interstitial readiness across units; the overload taking an id
     * checks one unit.
     */
    fun isInterstitialAdReady(): Boolean

    /**
     * Loads a single interstitial unit.
     */
    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    fun loadInterstitialAdUnit(adUnitId: String)

    /**
     * Exactly which callbacks fire depends on the implementation; onDismissed may receive null ad
     * info.
     */
    fun showFullScreenAd(
        adOpportunityParams: AdOpportunityParams,
        onAdDisplayed: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayedWrapper: (error: AdError?, adOpportunity: AdOpportunityParams) -> Unit,
    )

    /**
     * Checks readiness of a single rewarded unit, unlike isRewardedAdCached.
     */
    fun isRewardedAdReady(placementId: String): Boolean

    /** True if a rewarded ad is cached. */
    fun isRewardedAdCached(): Boolean

    /**
     * Rewarded analogue of [loadInterstitialAdUnit].
     */
    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    fun loadRewardedAdUnit(adUnitId: String)

    /**
     * Ready means showable now, which is narrower than isInterstitialAdUnitLoaded.
     */
    fun isInterstitialAdReady(placementId: String): Boolean

    /** True iff [adUnitId] is mid-load or holds a loaded (ready or currently-showing) ad. */
    fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean

    /** Rewarded analogue of [isInterstitialAdUnitLoaded]. */
    fun isRewardedAdUnitLoaded(adUnitId: String): Boolean

    fun getPrioritizedInterstitialAds(): List<WildAdInfo>

    fun getPrioritizedRewardedAds(): List<WildAdInfo>

    /**
     * Describes how interstitial units are being loaded, for diagnostics.
     */
    fun getLoadBehavior(): String

    /**
     * Each registered interstitial unit's current load-state snapshot.
     */
    fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot>

    /** Load timeline entries (see [LoadTimelineRecorder]). */
    fun getLoadTimeline(): List<LoadTimelineRecorder.Entry>

    /** Current configured interstitial unit ids. */
    fun getInterstitialAdUnitIds(): List<String>

    /** Current configured rewarded unit ids. */
    fun getRewardedAdUnitIds(): List<String>

    /**
     * Returns null when the unit has no ad info for that type.
     */
    fun getSpecificAdInfo(adUnitId: String, adType: AdType): WildAdInfo?

    /**
     * The size of the banner currently displayed, or null.
     */
    fun getDisplayedBannerSize(): BannerAdSize?
}
