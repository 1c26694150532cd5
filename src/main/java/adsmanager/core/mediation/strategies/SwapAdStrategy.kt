package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdNetworkBlockMatcher
import adsmanager.core.configuration.AdStrategyBlocks
import adsmanager.core.configuration.AdStrategySlot
import adsmanager.core.configuration.AdSwapConfig
import adsmanager.core.configuration.InterstitialPlacementConfig
import adsmanager.core.configuration.NetworkMatchMode
import adsmanager.core.configuration.RewardedPlacementConfig
import adsmanager.core.configuration.SwapThresholdType
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController
import adsmanager.core.mediation.forceclose.ForceCloseController
import adsmanager.core.utils.WildLogger
import android.app.Activity

internal class SwapAdStrategy(
    @Volatile private var adsConfig: WildAdsConfig,
    private val adsAnalytics: IAnalyticsReporter,
    private val interstitialCacheController: WildFullScreenAdCacheController,
    private val rewardedCacheController: WildFullScreenAdCacheController,
    private val adsDelegate: IAdsDelegate?,
    private val forceCloseController: ForceCloseController? = null,
    private val determineFullscreenAdActivity: () -> Activity? = { null }
) : IFullScreenAdStrategy {
    private var adSwapConfig: AdSwapConfig? = null
    private var adToShow: IWildFullScreenAd? = null
    private var state: AdStrategyState? = null
    override val NAME: AdStrategy = AdStrategy.SWAP_AD
    // Holds the swap candidate's revenue, the top alternative's revenue when all are blocked, and
    // 0.0 when no alternative exists.
    override var revenue: Double = 0.0
        private set
    private var blockedNetwork: String? = null
    private var blockedTerm: String? = null

    /**
     * Store new config.
     */
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // adsConfig is @Volatile, so evaluations and force-close setup on other threads read the
        // newest config.
        adsConfig = newConfig
    }

    /**
     * Filters [adUnits] down to the ones that have ad info and are not blocked for swapping.
     */
    internal fun getEligibleAdUnitsForSwap(
        swapConfig: AdSwapConfig,
        adUnits: List<IWildFullScreenAd>
    ): List<IWildFullScreenAd> {
        // Ads without adInfo are dropped, since their network cannot be checked against the block
        // lists.
        return adUnits.filter { ad ->
            ad.adInfo?.let { info -> blockedTermFor(info, swapConfig) == null } ?: false
        }
    }

    /**
     * Gets the block term that [info] matches: first the swap config's blocked network names
     * ([NetworkMatchMode.EXACT]), then the config-wide strategy block list for
     * [AdStrategySlot.SWAP] ([NetworkMatchMode.SUBSTRING]). Null when the ad passes both.
     */
    private fun blockedTermFor(info: WildAdInfo, swapConfig: AdSwapConfig): String? =
        AdNetworkBlockMatcher.matchedTerm(info, swapConfig.blockedAdNetworkNames, NetworkMatchMode.EXACT)
            ?: AdNetworkBlockMatcher.matchedTerm(
                info,
                AdStrategyBlocks.blockedNetworkTerms(adsConfig.adNetworksBlockedFromStrategies, AdStrategySlot.SWAP),
                NetworkMatchMode.SUBSTRING,
            )

    /**
     *
     * Determines whether swapping to the alternative ad type should be performed
     * based on the provided swap configuration and revenue values.
     *
     * The decision is made by evaluating the swap threshold type defined in the configuration:
     *
     * - [SwapThresholdType.PERCENTAGE]: Swap occurs if the swap ad's revenue exceeds
     * the current ad's percentage boost.
     * - [SwapThresholdType.FIXED]: Swap occurs if the swap ad's revenue exceeds a fixed boost.
     * - [SwapThresholdType.PERCENTAGE_AND_FIXED]: Swap occurs if the swap ad's revenue
     * exceeds both the percentage and fixed boost thresholds.
     *
     * @param adSwapConfig The configuration containing the threshold type and its values.
     * @param currentAdRevenue The revenue of the placement's own ad type candidate.
     * @param swapAdRevenue The revenue of the alternative ad type candidate.
     * @return `true` if the swap ad's revenue meets the configured threshold and swap should occur,
     *         `false` otherwise.
     */
    internal fun shouldSwapAd(
        adSwapConfig: AdSwapConfig,
        currentAdRevenue: Double,
        swapAdRevenue: Double
    ): Boolean {
        // Strict comparisons, so equal revenue never swaps. percentageThresholdValue acts as a
        // fraction: with current 2.0, percentage 0.1 and fixed 0.5, percentageBoost is 2.2 and
        // fixedBoost is 2.5. A swap ad at 2.3 passes PERCENTAGE, fails FIXED and fails
        // PERCENTAGE_AND_FIXED.
        val fixedBoost = adSwapConfig.fixedThresholdValue + currentAdRevenue
        val percentageBoost = currentAdRevenue * (adSwapConfig.percentageThresholdValue + 1)
        return when (adSwapConfig.thresholdType) {
            SwapThresholdType.PERCENTAGE -> swapAdRevenue > percentageBoost
            SwapThresholdType.FIXED -> swapAdRevenue > fixedBoost
            SwapThresholdType.PERCENTAGE_AND_FIXED -> swapAdRevenue > percentageBoost && swapAdRevenue > fixedBoost
        }
    }

    private fun internalEvaluateStrategy(
        params: AdOpportunityParams
    ) {
        // Cleared on every evaluation so a non-blocked outcome never reports the blocked network
        // or term of an earlier opportunity.
        blockedNetwork = null
        blockedTerm = null
        val placementAdType = params.placementAdType
        val config = adsConfig.getFullscreenSpecificConfig(params.placementId, placementAdType)
        val currentAds: List<IWildFullScreenAd>
        val alternativeAds: List<IWildFullScreenAd>
        val enableFallback: Boolean
        this.adSwapConfig = config.adTypeSwapConfig
        when (placementAdType) {
            AdType.INTERSTITIAL -> {
                // Relies on getFullscreenSpecificConfig returning the config class matching the ad
                // type; any other class throws ClassCastException here.
                config as InterstitialPlacementConfig
                currentAds = interstitialCacheController.getOrderedCandidatesAds()
                alternativeAds = rewardedCacheController.getOrderedCandidatesAds()
                enableFallback = config.enableFallbackToRewarded
            }

            AdType.REWARDED -> {
                config as RewardedPlacementConfig
                currentAds = rewardedCacheController.getOrderedCandidatesAds()
                alternativeAds = interstitialCacheController.getOrderedCandidatesAds()
                enableFallback = config.enableFallbackToInterstitial
            }
            else -> { /* IGNORE */
                state = null
                revenue = 0.0
                adToShow = null
                return
            }
        }

        val currentAd = currentAds.firstOrNull()
        // Checked before the current ad. Without any alternative ad there is nothing to swap to or
        // fall back on, whether or not the placement's own type is ready.
        if (alternativeAds.isEmpty()) {
            state = AdStrategyState.ALTERNATIVE_AD_TYPE_NOT_READY
            revenue = 0.0
            return
        }
        val swapEligibleAds = getEligibleAdUnitsForSwap(
            adSwapConfig!!,
            alternativeAds
        )
        if (swapEligibleAds.isEmpty()) {
            // Every alternative ad is blocked; report the top alternative's revenue.
            state = AdStrategyState.AD_NET_BLACKLISTED
            // Revenue still reflects the best alternative even though it is blocked, so analytics
            // can see what the block cost.
            revenue = alternativeAds.first().revenue
            // For analytics, resolve the network and term of the first blocked candidate.
            alternativeAds
                .mapNotNull { it.adInfo }
                .firstNotNullOfOrNull { info -> blockedTermFor(info, adSwapConfig!!)?.let { info to it } }
                ?.let { (info, term) ->
                    blockedNetwork = AdNetworkBlockMatcher.reportedName(info)
                    blockedTerm = term
                }
            return
        }
        val swapCandidate = swapEligibleAds.first()
        // With no candidate of the placement's own type, an enabled swap shows the alternative.
        // Otherwise, the placement's fallback flag decides whether it is shown anyway.
        if (currentAd == null) {
            revenue = swapCandidate.revenue
            if (adSwapConfig!!.enabled) {
                state = AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY
                adToShow = swapCandidate
            } else if (enableFallback) {
                state = AdStrategyState.FALLBACK_TO_ALTERNATIVE
                adToShow = swapCandidate
            } else {
                state = AdStrategyState.SWAP_DISABLED_FOR_PLACEMENT
            }
            return
        }
        // A current ad exists and swapping is off. No ad is chosen, but the candidate's revenue is
        // still reported.
        if (!adSwapConfig!!.enabled) {
            state = AdStrategyState.SWAP_DISABLED_FOR_PLACEMENT
            revenue = swapCandidate.revenue
            return
        }
        if (shouldSwapAd(
                this.adSwapConfig!!,
                currentAd.revenue,
                swapCandidate.revenue
            )
        ) {
            state = AdStrategyState.SWAP_THRESHOLD_MET
            revenue = swapCandidate.revenue
            adToShow = swapCandidate
        } else {
            state = AdStrategyState.SWAP_THRESHOLD_NOT_MET
            revenue = swapCandidate.revenue
        }
        return
    }

    override fun evaluateStrategy(
        adOpportunity: AdOpportunityParams
    ) {
        internalEvaluateStrategy(adOpportunity)
        WildLogger.log(
            "[Show] swap decided placement_ad_type=${adOpportunity.placementAdType} outcome=${state ?: "none"}",
            LogLevel.DEBUG,
        )
        // Runs for every evaluation, including ignored ad types, so the opportunity always carries
        // the latest swap fields.
        adOpportunity.insertSwapInfo(
            state,
            revenue,
            adSwapConfig,
            blockedNetwork,
            blockedTerm
        )
    }

    // These are exactly the states in which internalEvaluateStrategy assigns adToShow. show()
    // dereferences adToShow with !!, so it should only run after one of them.
    override fun isSuccessfulState() = state in listOf(
        AdStrategyState.SWAP_THRESHOLD_MET,
        AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY,
        AdStrategyState.FALLBACK_TO_ALTERNATIVE
    )

    override fun show(
        determinePresentingActivity: () -> Activity?,
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (error: AdError?, params: AdOpportunityParams) -> Unit
    ) {
        /** Report the ad view attempt
         */
        adsAnalytics.viewAttempt(adOpportunity.getAdsViewParams(adToShow?.adInfo))
        /** Show the ad
         */
        adOpportunity.totalAdsToBeShown = 1
        // Per-show latches so a forced close followed by the SDK's own close (or an onAdRewarded
        // replay from a double callback) can't report the same event twice.
        var rewardGranted = false
        // Declared inside show(), so every show starts with fresh latches and never inherits state
        // from an earlier show.
        var closeAlreadyReported = false
        var armedThisShow = false
        // Grants the reward once per show: snapshots the force-close state, reports the reward
        // and notifies the host.
        fun grantReward(info: WildAdInfo) {
            if (rewardGranted) return
            rewardGranted = true
            // Taken at grant time, so the snapshot reflects whether force close had been armed by
            // then.
            snapshotForceClose(adOpportunity, armedThisShow)
            adsAnalytics.viewReward(adOpportunity, info)
            adsDelegate?.adRewarded(adOpportunity.adOpportunityData)
            onAdRewarded?.invoke(adOpportunity.adOpportunityData)
        }
        fun reportClose(info: WildAdInfo) {
            if (closeAlreadyReported) return
            closeAlreadyReported = true
            adOpportunity.currentAdPosition = 1
            snapshotForceClose(adOpportunity, armedThisShow)
            adsAnalytics.viewClose(adOpportunity, info)
            adsAnalytics.viewOpportunitySuccess(adOpportunity)
            // An interstitial shown for a rewarded placement grants the reward on close.
            if (adOpportunity.placementAdType == AdType.REWARDED && info.adType == AdType.INTERSTITIAL) {
                grantReward(info)
            }
            adsDelegate?.adClosed(adOpportunity.adOpportunityData)
            onAdClosed?.invoke(adOpportunity.adOpportunityData)
            // A normal close stops any pending countdown, so onCountdownComplete cannot report the
            // close a second time.
            forceCloseController?.cancel()
        }
        // Arms the force-close overlay when the placement config allows it for the displayed ad's
        // network; when the countdown completes, the grant-and-close path runs.
        fun setupForceCloseOverlay(info: WildAdInfo) {
            val controller = forceCloseController ?: return
            val placementConfig = adsConfig.getFullscreenSpecificConfig(
                adOpportunity.placementId,
                adOpportunity.placementAdType
            )
            val forceCloseAllowed = placementConfig.isForceCloseAllowed(info.adNetwork)
            // Applied even when not allowed, so the controller receives this placement's setting
            // rather than one left from an earlier show.
            controller.applyConfig(forceCloseAllowed, placementConfig.forceCloseDelaySeconds)
            if (forceCloseAllowed) {
                armedThisShow = true
                controller.arm(
                    activityResolver = determineFullscreenAdActivity,
                    onForceClose = {
                        if (adOpportunity.placementAdType == AdType.REWARDED) {
                            // Rewarded placement: grant the reward before reporting the close.
                            grantReward(info)
                        }
                        reportClose(info)
                        // Finish the fullscreen ad Activity so the ad is actually dismissed.
                        runCatching { determineFullscreenAdActivity()?.finish() }
                    },
                )
            }
        }
        adToShow!!.show(object : IWildFullScreenAdListener {
            override fun onAdLoaded(adInfo: WildAdInfo) {}

            override fun onAdDisplayed(info: WildAdInfo, displayedAlready: Boolean) {
                adOpportunity.recordAdImpression(info)
                // A repeated display reports viewDisplay instead of viewStart. viewStart can also
                // arrive from onAdImpressionPaid.
                if (displayedAlready) adsAnalytics.viewDisplay(adOpportunity, info)
                else adsAnalytics.viewStart(adOpportunity, info)
                adsDelegate?.adDisplayed(adOpportunity.adOpportunityData)
                adsDelegate?.adImpression(info, adOpportunity.placementId)
                onAdDisplayed(null, adOpportunity)
                // Armed only after the ad is displayed. An ad that fails to display never starts a
                // countdown.
                setupForceCloseOverlay(info)
            }

            override fun onAdImpressionPaid(info: WildAdInfo) {
                adsAnalytics.viewStart(adOpportunity, info)
            }

            override fun onAdDisplayFailed(error: AdError, info: WildAdInfo) {
                // Cancelled defensively before reporting the failure, so no countdown can outlive
                // a failed display.
                forceCloseController?.cancel()
                adsAnalytics.viewFail(error, adOpportunity, info)
                onAdDisplayed(error, adOpportunity)
            }

            override fun onAdClicked(info: WildAdInfo) {
                adsAnalytics.viewClick(adOpportunity, info)
                adsDelegate?.adClicked(adOpportunity.adOpportunityData)
            }

            override fun onAdRewarded(info: WildAdInfo) {
                // Only a rewarded placement grants on the SDK's reward callback; the latch keeps
                // it to a single grant.
                if (adOpportunity.placementAdType == AdType.REWARDED) grantReward(info)
            }

            override fun onAdClosed(info: WildAdInfo) {
                reportClose(info)
            }
        }, adOpportunity.placementId, determinePresentingActivity()!!
        )
    }

    /** Snapshots the force-close state onto the opportunity right before reward and close
     *  reporting. `null` unless force close was armed for this show and a controller exists.
     */
    private fun snapshotForceClose(adOpportunity: AdOpportunityParams, armedThisShow: Boolean) {
        val controller = forceCloseController
        adOpportunity.forceClose = if (armedThisShow && controller != null) controller.summary() else null
    }
}
