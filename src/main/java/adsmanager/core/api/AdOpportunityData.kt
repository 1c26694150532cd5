/*
 * Holds the data for one ad opportunity: its mediation, placement, ad type, revenue and strategy.
 * It also lists cached interstitial, cached rewarded and displayed ad infos, each defaulting to
 * empty.
 */
package adsmanager.core.api

import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.strategies.AdStrategy

data class AdOpportunityData (
    val mediationId: MediationId,
    val revenue: Double,
    val placementId: String,
    val placementAdType: AdType,
    val opportunityId: String,
    val impressionStrategy: AdStrategy,
    val cachedInterstitialAdInfos: List<WildAdInfo> = emptyList(),
    val cachedRewardedAdInfos: List<WildAdInfo> = emptyList(),
    var displayedAdInfos: List<WildAdInfo> = emptyList()
)
