package adsmanager.core.api

import adsmanager.core.mediation.WildAdInfo

import android.app.Activity

import java.util.UUID

interface IWildlifeAdsManager {

    val metadata: IWildAdsMetadata

    /**
     * enabled defaults to false when omitted; callback takes no arguments, so it carries no
     * success or failure result.
     */
    fun initialize(
        gameID: String,
        commonEndpoint: String,
        mmpEndpoint: String,
        activity: Activity,
        adsDelegate: IAdsDelegate,
        enabled: Boolean = false,
        callback: () -> Unit
    )

    fun trackAppEvent(name: String, params: Map<String, String> = emptyMap())

    fun updatePlayerId(id: String)

    fun logCustomImpression(impression: CustomAdImpression)

    fun hideBanner()
    /**
     * Two overloads let callers pass either an automatic or a fixed position; the result callback
     * is optional and defaults to null.
     */
    fun showBanner(position: BannerAutoPosition, callback: ((Boolean) -> Unit)? = null)
    fun showBanner(position: BannerPositions, callback: ((Boolean) -> Unit)? = null)

    fun isInterstitialAdUnitLoaded(placementId: String): Boolean
    fun getInterstitialAdUnitIds(): List<String>
    fun isMaxImpressionsPerDayEnabled(placementId: String, adType: AdType): Boolean
    fun getRemainingViews(placementId: String, adType: AdType): Int
    fun getMaxViews(placementId: String, adType: AdType): Int
    fun getSecondsToResetImpressionCount(placementId: String): Int

    fun isRewardedAdUnitLoaded(placementId: String): Boolean
    fun getRewardedAdUnitIds(): List<String>
    fun checkRewardedAdFill(placementId: String): Boolean
    fun evaluateShowRewardedButtonOpportunity(placementId: String): Boolean

    fun reportRewardedButtonAnalytics(placementId: String)
    fun logOpportunityFailed(placementId: String, adType: AdType, opportunityId: String, reason: String)
    /**
     * auctionResults defaults to null rather than an empty map, so implementations can tell "not
     * supplied" apart from "supplied but empty".
     */
    fun createAdOpportunity(adType: AdType, placementId: String, auctionResults: Map<String, String>? = null): String

    fun setConfigParams(params: Map<String, String>)
    fun removeConfigParams(keys: Set<String>)

    fun setCustomEventParams(params: Map<String, String>)
    fun removeCustomEventParams(keys: Set<String>)
    fun clearCustomEventParams()

    fun clearExcludedEventParams()
    fun setExcludedEventParams(keys: Set<String>)

    fun setCreativeIds(ids: List<String>)

    fun setUserConsent(hasUserConsent: Boolean)

    fun showDebugView()
    fun startCachingVideoAds()

    fun setMetadata(metadata: IWildAdsMetadata)

    fun destroyBanner()

    /**
     * Nullable return, so callers must handle the case where no size is available.
     */
    fun getDisplayedBannerSize(): BannerAdSize?

    fun showInterstitialAd(
        placementId: String,
        auctionId: UUID,
        onStarted: (String) -> Unit,
        onFinished: (String, String) -> Unit,
        extraParams: Map<String, String> = emptyMap(),
        timeout: Long = 0L,
        onFailed: ((String, String) -> Unit)? = null
    )
    /**
     * Same shape as the interstitial call plus onRewarded; extraParams defaults to empty, timeout
     * to 0L and onFailed to null.
     */
    fun showRewardedAd(
        placementId: String,
        rewardedDataAuctionId: UUID,
        onStarted: (String) -> Unit,
        onRewarded: (String) -> Unit,
        onFinished: (String, String) -> Unit,
        extraParams: Map<String, String> = emptyMap(),
        timeout: Long = 0L,
        onFailed: ((String, String) -> Unit)? = null
    )

    fun getPrioritizedInterstitialAds(): List<WildAdInfo>
    fun getPrioritizedRewardedAds(): List<WildAdInfo>
}
