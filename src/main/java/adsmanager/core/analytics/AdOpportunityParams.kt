/*
 * Gathers the state of one ad opportunity (timing, chosen strategy, swap and back-to-back
 * outcomes, cached candidates and shown impressions) and turns it into flat string maps for
 * analytics and into an AdOpportunityData snapshot. Callers fill it through the insert methods
 * while deciding what to show. They call recordAdImpression each time an ad is displayed and
 * awaitNextAdImpression before the next one in the same opportunity. analyticsParams can be called
 * at any point and reports only what has been set so far.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdSwapConfig
import adsmanager.core.configuration.BackToBackConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.ImpressionSessionTracker
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController
import adsmanager.core.mediation.forceclose.ForceCloseSummary
import adsmanager.core.mediation.strategies.AdStrategy
import adsmanager.core.mediation.strategies.AdStrategyState
import java.util.UUID

/**
 * Only the four constructor values take part in the generated equals, hashCode and copy, so two
 * instances with different mutable state below compare equal if those four match.
 */
data class AdOpportunityParams(
    val placementId: String, val placementAdType: AdType, val opportunityId: UUID,
    val mediationId: MediationId
) {
    /**
     * Set at construction; millisecondsSinceOpportunityStart measures from here, so the instance
     * should be created when the opportunity begins.
     */
    var opportunityStartTimestamp: Long = System.currentTimeMillis()
    var currentAdPosition: Int = 0
    /**
     * Starts as the placement's type and is overwritten with the shown ad's reportedAdType on each
     * recordAdImpression.
     */
    var adType: AdType = placementAdType
    var adViewTimestamp: Long = System.currentTimeMillis()
    var selectedStrategy: AdStrategy = AdStrategy.DEFAULT
    var displayedAdInfos: MutableList<WildAdInfo> = mutableListOf()
    var revenue: Double = 0.0
    var readyInterstitialAdInfos: List<WildAdInfo> = emptyList()
    var interstitialAds: List<AnalyticsSummedAd> = emptyList()
    var readyRewardedAdInfos: List<WildAdInfo> = emptyList()
    var rewardedAds: List<AnalyticsSummedAd> = emptyList()
    var customParams: Map<String, String> = emptyMap()

    /**
     * Only recordAdImpression sets this to true and only awaitNextAdImpression clears it; it gates
     * the concurrent last-impression metric in analyticsParams.
     */
    var impressionRecordedForCurrentAd: Boolean = false
        private set
    /**
     * Stays null until the first impression, in which case millisecondsSinceViewStart returns 0.
     */
    var viewStartTimestamp: Long? = null
    var totalAdsToBeShown: Int = 0

    // Session tracking - captured from ImpressionSessionTracker in recordAdImpression()
    var lastImpressionTimestamp: Long? = null
    var lastImpressionAdType: AdType? = null
    var lastImpressionSelectedStrategy: AdStrategy? = null
    var inAppMillisecondsSinceLastImpression: Long? = null

    /**
     * Reported unchanged as show_wait_max_ms.
     */
    var showMaxWaitMs: Long = 0

    var placementStrategyState: AdStrategyState? = null
    var placementStrategyRevenue: Double? = null

    var swapState: AdStrategyState? = null
    var swapRevenue: Double? = null
    var adSwapConfig: AdSwapConfig? = null

    var swapBlockedNetwork: String? = null
    var swapBlockedTerm: String? = null

    var backToBackState: AdStrategyState? = null
    var backToBackRevenue: Double? = null
    var backToBackConfig: BackToBackConfig? = null

    var backToBackBlockedNetwork: String? = null
    var backToBackBlockedTerm: String? = null

    var forceClose: ForceCloseSummary? = null

    /**
     * lastImpressionTimestamp holds the tracker's value from before the latest impression was
     * recorded. If the tracker held 1000 and the current time is 6000, this returns 5000. It
     * returns 0 when no earlier impression exists.
     */
    fun millisecondsSinceLastImpression(): Long {
        return lastImpressionTimestamp?.let { System.currentTimeMillis() - it } ?: 0
    }

    fun millisecondsSinceViewStart(): Long {
        return viewStartTimestamp?.let { System.currentTimeMillis() - it } ?: 0
    }

    fun millisecondsSinceOpportunityStart(): Long {
        return System.currentTimeMillis() - opportunityStartTimestamp
    }

    /**
     * The tracker fields must be read before recordImpression below; reversing the order would
     * make every "last impression" value describe this same impression.
     */
    fun recordAdImpression(adInfo: WildAdInfo) {
        lastImpressionTimestamp = ImpressionSessionTracker.lastImpressionTimestamp
        lastImpressionAdType = ImpressionSessionTracker.lastImpressionAdType
        lastImpressionSelectedStrategy = ImpressionSessionTracker.lastImpressionStrategy
        inAppMillisecondsSinceLastImpression = ImpressionSessionTracker.inAppMillisecondsSinceLastImpression()

        val now = System.currentTimeMillis()
        viewStartTimestamp = now
        impressionRecordedForCurrentAd = true
        displayedAdInfos.add(adInfo)
        // The tracker call below uses this updated value, so the session records the type the ad
        // reports rather than the placement's type.
        adType = adInfo.reportedAdType
        ImpressionSessionTracker.recordImpression(now, adType, selectedStrategy)
    }

    /**
     * Call between consecutive ads of one opportunity so that show or click events for the next ad
     * omit the concurrent elapsed-time key until that ad's impression is recorded.
     */
    fun awaitNextAdImpression() {
        impressionRecordedForCurrentAd = false
    }

    fun getAdsViewParams(info: WildAdInfo? = null): AdsViewParams {
        // With no info, a placeholder carrying only the mediation id and placement type is used,
        // so network, unit and revenue fields come from that object's defaults.
        val adInfo = info ?: WildAdInfo(
            mediationId = mediationId,
            adType = placementAdType
        )
        return AdsViewParams(
            placement = placementId,
            placementAdType = placementAdType,
            providerName = adInfo.adNetworkName,
            adUnit = adInfo.adUnitId,
            revenue = adInfo.revenue,
            mediation = mediationId.toString(),
            opportunityId = opportunityId.toString(),
            adType = adInfo.reportedAdType,
            creativeId = adInfo.creativeId,
            ecpmBase = adInfo.ecpmBase?.toString(),
            bidFloor = adInfo.bidFloor?.toString(),
            bidFloorHistory = adInfo.bidFloorHistory,
            customParams = customParams
        )
    }

    fun insertReadyAdsInfo(
        interstitialAdController: WildFullScreenAdCacheController,
        rewardedAdController: WildFullScreenAdCacheController
    ) {
        // Candidates whose adInfo is null become a default WildAdInfo, so each list keeps one
        // entry per candidate in the controller's order.
        readyInterstitialAdInfos = interstitialAdController.getOrderedCandidatesAds()
            .map { it.adInfo ?: WildAdInfo() }
        readyRewardedAdInfos = rewardedAdController.getOrderedCandidatesAds()
            .map { it.adInfo ?: WildAdInfo() }
        // These summaries feed the indexed interstitial_N_ and rewarded_N_ keys in
        // analyticsParams.
        interstitialAds = interstitialAdController.summedAds()
        rewardedAds = rewardedAdController.summedAds()
    }

    /**
     * Overwrites any earlier choice; the revenue stored here is reported as revenue and carried
     * into adOpportunityData.
     */
    fun insertSelectedStrategyInfo(bestStrategy: AdStrategy, revenue: Double) {
        selectedStrategy = bestStrategy
        this.revenue = revenue
    }

    fun insertPlacementStrategyInfo(placementStrategyState: AdStrategyState?, placementStrategyRevenue: Double?) {
        this.placementStrategyState = placementStrategyState
        this.placementStrategyRevenue = placementStrategyRevenue
    }

    /**
     * The blocked network and term default to null, so a call that leaves them out clears values
     * set by an earlier call.
     */
    fun insertSwapInfo(
        swapState: AdStrategyState?, swapRevenue: Double?,
        adSwapConfig: AdSwapConfig?, swapBlockedNetwork: String? = null, swapBlockedTerm: String? = null
    ) {
        this.swapState = swapState
        this.swapRevenue = swapRevenue
        this.adSwapConfig = adSwapConfig
        this.swapBlockedNetwork = swapBlockedNetwork
        this.swapBlockedTerm = swapBlockedTerm
    }

    /**
     * As with insertSwapInfo, leaving out the blocked network or term resets them to null.
     */
    fun insertBackToBackInfo(
        backToBackState: AdStrategyState?, backToBackRevenue: Double?,
        backToBackConfig: BackToBackConfig?, backToBackBlockedNetwork: String? = null,
        backToBackBlockedTerm: String? = null
    ) {
        this.backToBackState = backToBackState
        this.backToBackRevenue = backToBackRevenue
        this.backToBackConfig = backToBackConfig
        this.backToBackBlockedNetwork = backToBackBlockedNetwork
        this.backToBackBlockedTerm = backToBackBlockedTerm
    }

    /**
     * Optional keys are added only when their source is non-null, and each config key only when
     * both the config and that field are present. The keys from selected_strategy onward are added
     * on every call, apart from the concurrent elapsed-time key.
     */
    fun analyticsParams(forShowOrClick: Boolean = false): Map<String, String> {
        val params = mutableMapOf<String, String>()
        placementStrategyState?.let { params["placement_strategy_state"] = it.toString() }
        placementStrategyRevenue?.let { params["placement_strategy_revenue"] = it.toString() }
        swapState?.let { params["swap_state"] = it.toString() }
        swapRevenue?.let { params["swap_revenue"] = it.toString() }
        adSwapConfig?.thresholdType?.let { params["swap_config_mode"] = it.toString() }
        adSwapConfig?.fixedThresholdValue?.let { params["swap_config_fixed_threshold"] = it.toString() }
        adSwapConfig?.percentageThresholdValue?.let { params["swap_config_percentage_threshold"] = it.toString() }
        swapBlockedNetwork?.let { params["swap_blocked_network"] = it }
        swapBlockedTerm?.let { params["swap_blocked_term"] = it }
        backToBackState?.let { params["back_to_back_state"] = it.toString() }
        backToBackRevenue?.let { params["back_to_back_revenue"] = it.toString() }
        backToBackConfig?.thresholdType?.let { params["back_to_back_config_mode"] = it.toString() }
        backToBackConfig?.fixedThresholdValue?.let { params["back_to_back_config_fixed_threshold"] = it.toString() }
        backToBackConfig?.percentageThresholdValue?.let { params["back_to_back_config_percentage_threshold"] = it.toString() }
        backToBackBlockedNetwork?.let { params["back_to_back_blocked_network"] = it }
        backToBackBlockedTerm?.let { params["back_to_back_blocked_term"] = it }
        inAppMillisecondsSinceLastImpression?.let { params["milliseconds_since_last_impression_in_app"] = it.toString() }
        lastImpressionAdType?.let { params["last_impression_ad_type"] = it.toString() }
        lastImpressionSelectedStrategy?.let { params["last_impression_selected_strategy"] = it.toString() }

        putAdUnitParams(params, "interstitial", interstitialAds)
        putAdUnitParams(params, "rewarded", rewardedAds)
        params["selected_strategy"] = selectedStrategy.toString()
        params["revenue"] = revenue.toString()
        params["milliseconds_since_opportunity_start"] = millisecondsSinceOpportunityStart().toString()
        params["show_wait_max_ms"] = showMaxWaitMs.toString()
        // For ordinary events the key is always present. For show or click events it is added only
        // after the current ad's impression is recorded. For example, a click arriving after
        // awaitNextAdImpression but before the next recordAdImpression gets no such key.
        if (!forShowOrClick || impressionRecordedForCurrentAd) {
            // This is 0 when the tracker had no earlier impression.
            params["milliseconds_since_last_impression_concurrent"] = millisecondsSinceLastImpression().toString()
        }
        params["total_ad_impression_count"] = totalAdsToBeShown.toString()
        params["last_ad_impression_count"] = currentAdPosition.toString()
        return params
    }

    /**
     * Writes five keys per summarized ad; a later ad at the same index, or a second call,
     * overwrites the same keys.
     */
    private fun putAdUnitParams(
        params: MutableMap<String, String>, adType: String, ads: List<AnalyticsSummedAd>
    ) {
        ads.forEachIndexed { index, ad ->
            params[mountAdUnitAnalyticsKey(adType, index, "revenue")] = ad.revenue
            params[mountAdUnitAnalyticsKey(adType, index, "ad_network")] = ad.adNetworkName
            params[mountAdUnitAnalyticsKey(adType, index, "is_cached")] = ad.isReady
            params[mountAdUnitAnalyticsKey(adType, index, "ad_unit_id")] = ad.adUnitId
            params[mountAdUnitAnalyticsKey(adType, index, "ecpm_multiplier")] = ad.ecpmMultiplier
        }
    }

    fun mountAdUnitAnalyticsKey(adType: String, position: Int, value: String): String {
        // Positions are one-based in keys: adType "interstitial", position 0 and value "revenue"
        // give "interstitial_1_revenue".
        return "${adType}_${position + 1}_$value"
    }

    /**
     * Built anew on each access from the current field values, so reading it before and after an
     * impression yields different snapshots.
     */
    val adOpportunityData get() = AdOpportunityData(
        mediationId = mediationId, revenue = revenue,
        placementId = placementId, placementAdType = placementAdType,
        opportunityId = opportunityId.toString(), impressionStrategy = selectedStrategy,
        cachedInterstitialAdInfos = readyInterstitialAdInfos,
        cachedRewardedAdInfos = readyRewardedAdInfos,
        displayedAdInfos = displayedAdInfos
    )
}
