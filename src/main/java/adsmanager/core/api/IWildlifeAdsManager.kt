/*
 * Declares the contract an ads manager exposes to the game. The game sets it up with a project,
 * environment, player id and host Activity. It then shows and hides banners, queries and shows
 * interstitial and rewarded ads per placement, and feeds analytics through opportunities and
 * parameter maps. Show calls report back only through the callbacks passed in, each getting
 * AdOpportunityData and, where given, an AdError.
 */
package adsmanager.core.api

import adsmanager.core.mediation.WildAdInfo

import android.app.Activity

import java.util.UUID

interface IWildlifeAdsManager {

    var metadata: IWildAdsMetadata

    /**
     * The completion lambda is required while delegate may be null; testMode stays off unless
     * passed.
     */
    fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        activity: Activity,
        delegate: IAdsDelegate?,
        testMode: Boolean = false,
        completion: (() -> Unit),
    )

    fun trackAppEvent(eventName: String, params: Map<String, String> = emptyMap())

    fun updatePlayerId(playerId: String?)

    fun logCustomImpression(impression: CustomAdImpression)

    fun hideBanner()
    /**
     * Two overloads place the banner either by an automatic position or by explicit positions;
     * failure reporting is optional in both.
     */
    fun showBanner(position: BannerAutoPosition, onFailure: ((AdError) -> Unit)? = null)
    fun showBanner(positions: BannerPositions, onFailure: ((AdError) -> Unit)? = null)

    fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean
    fun getInterstitialAdUnitIds(): List<String>
    /**
     * Impression caps are read per placement and ad type, but the countdown to the count reset is
     * read per placement alone.
     */
    fun isMaxImpressionsPerDayEnabled(placementId: String?, adType: AdType): Boolean
    fun getRemainingViews(placementId: String?, adType: AdType): Int
    fun getMaxViews(placementId: String?, adType: AdType): Int
    fun getSecondsToResetImpressionCount(placementId: String?): Int

    fun isRewardedAdUnitLoaded(adUnitId: String): Boolean
    fun getRewardedAdUnitIds(): List<String>
    fun checkRewardedAdFill(placementId: String?): Boolean
    fun evaluateShowRewardedButtonOpportunity(placementId: String?): Boolean

    fun reportRewardedButtonAnalytics(placementId: String?)
    fun logOpportunityFailed(opportunityId: String?, adType: AdType, placementId: String?, errorReason: String?)
    /**
     * Returns the new opportunity as a String, while the show calls take their opportunityId as a
     * nullable UUID.
     */
    fun createAdOpportunity(adType: AdType, placementId: String?, customParams: Map<String, String>? = null): String

    /**
     * Config params and custom event params each have set and remove-by-key calls; only custom
     * event and excluded event params also have a clear-all.
     */
    fun setConfigParams(params: Map<String, String>)
    fun removeConfigParams(keys: Set<String>)

    fun setCustomEventParams(params: Map<String, String>)
    fun removeCustomEventParams(keys: Set<String>)
    fun clearCustomEventParams()

    fun clearExcludedEventParams()
    fun setExcludedEventParams(keys: Set<String>)

    fun setCreativeIds(ids: List<String>)

    fun setUserConsent(consent: Boolean)

    fun showDebugView()
    fun startCachingVideoAds()


    fun destroyBanner()

    fun getDisplayedBannerSize(): BannerAdSize?

    fun showInterstitialAd(
        placementId: String,
        opportunityId: UUID?,
        onAdClosed: ((adInfo: AdOpportunityData) -> Unit)?,
        onAdFinished: ((adInfo: AdOpportunityData, error: AdError?) -> Unit)?,
        customParams: Map<String, String> = emptyMap(),
        maxWaitMs: Long = 0L,
        onAdNotDisplayed: ((adInfo: AdOpportunityData, error: AdError?) -> Unit)? = null,
    )
    /**
     * Matches the interstitial call but adds onAdDisplayed; maxWaitMs defaults to 0 and
     * customParams to an empty map.
     */
    fun showRewardedAd(
        placementId: String,
        opportunityId: UUID?,
        onAdDisplayed: ((adInfo: AdOpportunityData) -> Unit)?,
        onAdClosed: ((adInfo: AdOpportunityData) -> Unit)?,
        onAdFinished: ((adInfo: AdOpportunityData, error: AdError?) -> Unit)?,
        customParams: Map<String, String> = emptyMap(),
        maxWaitMs: Long = 0L,
        onAdNotDisplayed: ((adInfo: AdOpportunityData, error: AdError?) -> Unit)? = null,
    )

    fun getPrioritizedInterstitialAds(): List<WildAdInfo>
    fun getPrioritizedRewardedAds(): List<WildAdInfo>
}
