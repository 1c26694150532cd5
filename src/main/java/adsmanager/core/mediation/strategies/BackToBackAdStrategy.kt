package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdNetworkBlockMatcher
import adsmanager.core.configuration.AdStrategyBlocks
import adsmanager.core.configuration.AdStrategySlot
import adsmanager.core.configuration.BackToBackConfig
import adsmanager.core.configuration.NetworkMatchMode
import adsmanager.core.configuration.SwapThresholdType
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.AdUnderlayController
import adsmanager.core.mediation.IAdUnderlayController
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController
import adsmanager.core.mediation.forceclose.ForceCloseController
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.content.Context

internal class BackToBackAdStrategy(
    private val context: Context,
    adsConfig: WildAdsConfig,
    private val adsAnalytics: IAnalyticsReporter,
    private val interstitialCacheController: WildFullScreenAdCacheController,
    private val rewardedCacheController: WildFullScreenAdCacheController,
    private val adsDelegate: IAdsDelegate?,
    private val underlayController: IAdUnderlayController = AdUnderlayController(),
    private val forceCloseController: ForceCloseController? = null,
    private val determineFullscreenAdActivity: () -> Activity? = { null }
) : IFullScreenAdStrategy {
    override val NAME = AdStrategy.BACK_TO_BACK_ADS
    private var state: AdStrategyState? = null
    private var backToBackConfig: BackToBackConfig? = null
    /** Reported name of the first blocked candidate's network, and the block-list term it
     *  matched. Captured during evaluation; null if no candidate is blocked. Both are passed
     *  to [AdOpportunityParams.insertBackToBackInfo]. */
    private var blockedNetwork: String? = null
    private var blockedTerm: String? = null
    override var revenue = 0.0
        private set
    private var adsToShow: List<IWildFullScreenAd>? = null

    // Guards force-close: once the chain has been torn down externally, nothing inside
    // must mutate it or re-fire a terminal callback. Per-show, reset in show().
    @Volatile
    private var forceCloseTerminated = false
    // Read by the per-ad listener to drop callbacks after force-close.
    fun isForceCloseTerminated(): Boolean = forceCloseTerminated

    // Set once force-close is armed for this chain, so the close snapshot attaches the
    // force-close summary. Per-show, reset in show().
    @Volatile
    private var forceCloseArmedThisChain = false

    // Replaced at runtime via [onConfigurationChanged].
    @Volatile
    private var adsConfig = adsConfig

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
    }
    /**
     * Stores the force-close summary on [params] when force-close was armed for this chain;
     * null otherwise.
     */
    private fun snapshotForceClose(params: AdOpportunityParams) {
        // Without this, a summary from a previous armed chain could be attached to a chain that
        // was never armed.
        params.forceClose =
            if (forceCloseArmedThisChain) forceCloseController?.summary() else null
    }

    /**
     * Arms this chain's force-close timer iff every ad the chain will show (the first
     * adsAmount ads) is allowed to be force-closed for its network by the placement's
     * fullscreen config. When the timer fires, [forceCloseSequence] tears the chain down.
     */
    fun setupForceClose(
        adInfo: WildAdInfo,
        adOpportunity: AdOpportunityParams,
        onRewarded: ((AdOpportunityData) -> Unit)?,
        onClosed: ((AdOpportunityData) -> Unit)?
    ) {
        val fcController = forceCloseController ?: return
        // Only a back-to-back show has a chain to arm; bail if it wasn't set up.
        val b2b = backToBackConfig ?: return
        val fullscreenConfig = adsConfig.getFullscreenSpecificConfig(
            adOpportunity.placementId, adOpportunity.placementAdType
        )
        // An empty chain is never eligible, because all() on an empty list would otherwise allow
        // arming.
        val chain = (adsToShow ?: emptyList()).take(b2b.adsAmount)
        val eligible = chain.isNotEmpty() && chain.all { ad ->
            fullscreenConfig.isForceCloseAllowed(ad.adInfo?.adNetwork ?: AdNetwork.UNKNOWN)
        }
        // The delay always flows from the loaded backToBackConfig.
        fcController.applyConfig(eligible, b2b.forceCloseDelaySeconds)
        // Arm only when eligible — lets the close-time snapshot attach the summary.
        if (eligible) {
            forceCloseArmedThisChain = true
            fcController.arm(determineFullscreenAdActivity) {
                forceCloseSequence(adInfo, adOpportunity, onRewarded, onClosed)
            }
        }
    }

    /** Per-show teardown — the timer must never outlive its chain. */
    fun cancelForceClose() {
        forceCloseController?.cancel()
    }

    /**
     * Force-close: tear the whole chain down externally by finishing the host
     * [determineFullscreenAdActivity]. The underlay and its fallbacks are cancelled/closed so
     * nothing idles behind. The ad units' own callbacks after this point are swallowed by the
     * [forceCloseTerminated] guard in showCurrentAd.
     */
    private fun forceCloseSequence(
        info: WildAdInfo,
        params: AdOpportunityParams,
        onRewarded: ((AdOpportunityData) -> Unit)?,
        onClosed: ((AdOpportunityData) -> Unit)?
    ) {
        // Makes teardown run at most once per chain. A second timer firing, or a late ad callback,
        // finds the flag already set.
        if (forceCloseTerminated) return
        forceCloseTerminated = true

        // A failure while finishing the host activity is swallowed, so the underlay teardown and
        // the terminal callbacks below still run.
        runCatching {
            determineFullscreenAdActivity()?.finish()
        }
        // Cancel the underlay fallbacks first so none fires after the terminal events below.
        underlayController.cancelFallbacks()
        underlayController.close()

        params.apply {
            // Every ad the strategy had lined up is reported as consumed.
            currentAdPosition = totalAdsToBeShown
        }
        snapshotForceClose(params)

        adsAnalytics.viewClose(params, info)

        adsAnalytics.viewOpportunitySuccess(params)
        if (params.placementAdType == AdType.REWARDED) {
            adsAnalytics.viewReward(params, info)
            adsDelegate?.adRewarded(params.adOpportunityData)
            onRewarded?.invoke(params.adOpportunityData)
        }
        adsDelegate?.adClosed(params.adOpportunityData)
        onClosed?.invoke(params.adOpportunityData)

        // Disarm the timer: this chain is finished.
        forceCloseController?.cancel()
    }

    /**
     * Keeps only the back-to-back candidates that have ad info and whose network is not
     * blocked. The chain needs N units and a blocked unit must not count toward them; when
     * fewer than N remain, evaluation ends in AD_NET_BLACKLISTED.
     */
    internal fun getEligibleAdUnitsForBackToBack(
        backToBackConfig: BackToBackConfig,
        adUnits: List<IWildFullScreenAd>
    ): List<IWildFullScreenAd> {
        // A unit with no ad info is dropped, because its network cannot be checked against the
        // block lists.
        return adUnits.filter { ad ->
            val adInfo = ad.adInfo
            adInfo != null && blockedTermFor(adInfo, backToBackConfig) == null
        }
    }

    /** Returns the block-list term that [adInfo] matches, or null if it isn't blocked. */
    private fun blockedTermFor(
        adInfo: WildAdInfo,
        backToBackConfig: BackToBackConfig
    ): String? {
        // Exact match against the back-to-back config's blocked network names first; fall
        // back to a substring match against the strategy-wide block list.
        return AdNetworkBlockMatcher.matchedTerm(
            adInfo,
                backToBackConfig.blockedAdNetworkNames,
            NetworkMatchMode.EXACT
        )
            ?: AdNetworkBlockMatcher.matchedTerm(
                adInfo,
                AdStrategyBlocks.blockedNetworkTerms(
                    adsConfig.adNetworksBlockedFromStrategies,
                    AdStrategySlot.BACK_TO_BACK
                ),
                NetworkMatchMode.SUBSTRING
            )
    }

    internal fun shouldBackToBack(
        backToBackConfig: BackToBackConfig,
        baselineAdRevenue: Double,
        chainTotalRevenue: Double
    ): Boolean {
        // Worked numbers: with a baseline of 1.0 and a fixed threshold of 0.5, the chain must
        // total more than 1.5. With a percentage threshold of 0.2, it must total more than 1.0 ×
        // 1.2 = 1.2.
        val fixedMinimumForBackToBack =
            baselineAdRevenue + backToBackConfig.fixedThresholdValue
        val percentageMinimumForBackToBack =
            baselineAdRevenue * (backToBackConfig.percentageThresholdValue + 1)

        // Every comparison is strict, so a total exactly equal to a minimum does not trigger.
        // PERCENTAGE_AND_FIXED requires the total to clear both minimums.
        return when (backToBackConfig.thresholdType) {
            SwapThresholdType.FIXED -> {
                chainTotalRevenue > fixedMinimumForBackToBack
            }

            SwapThresholdType.PERCENTAGE -> {
                chainTotalRevenue > percentageMinimumForBackToBack
            }

            SwapThresholdType.PERCENTAGE_AND_FIXED -> {
                chainTotalRevenue > percentageMinimumForBackToBack && chainTotalRevenue > fixedMinimumForBackToBack
            }
        }
    }

    private fun internalEvaluateStrategy(
        params: AdOpportunityParams
    ) {
        // Cleared on every evaluation so block details from an earlier opportunity are not
        // reported with this one.
        blockedNetwork = null
        blockedTerm = null

        // Resolve the per-placement fullscreen config ONCE; its backToBackConfig
        // drives every evaluation branch below.
        val fullscreenConfig = adsConfig.getFullscreenSpecificConfig(
            params.placementId, params.placementAdType
        )
        val backToBackConfig = fullscreenConfig.backToBackConfig
        // Kept for show() and setupForceClose, which run after evaluation and read this same
        // config.
        this.backToBackConfig = backToBackConfig
        val currentAdOrNull: IWildFullScreenAd?
        val nextAdUnits = when (params.placementAdType) {
            // For an interstitial placement the first candidate is both the baseline it is
            // compared against and a member of the pool the chain is taken from.
            AdType.INTERSTITIAL -> {
                val candidates = interstitialCacheController.getOrderedCandidatesAds()
                currentAdOrNull = candidates.firstOrNull()
                candidates
            }

            // For a rewarded placement the baseline is the top rewarded ad, but the chain itself
            // is built from interstitial candidates.
            AdType.REWARDED -> {
                currentAdOrNull = rewardedCacheController.getOrderedCandidatesAds().firstOrNull()
                interstitialCacheController.getOrderedCandidatesAds()
            }

            else -> return // Not a fullscreen ad
        }

        // Filter blocked networks BEFORE the threshold: the chain needs N
        // units, and a blocked unit must not count toward them.
        val eligibleNextAdUnits = getEligibleAdUnitsForBackToBack(backToBackConfig, nextAdUnits)
        val adsToShow = eligibleNextAdUnits.take(backToBackConfig.adsAmount)
        // The total is computed before any state is chosen, so revenue is reported even when
        // back-to-back is disabled or blocked.
        val totalAdValue =
            calculateTotalRevenue(adsToShow) // adsToShow is always equal to or less than backToBackConfig.adsAmount

        if (!backToBackConfig.enabled) {
            state = AdStrategyState.BACK_TO_BACK_DISABLED_FOR_PLACEMENT
            revenue = totalAdValue
            return
        }

        // This raw-pool size check runs before the eligibility check, so a pool that is simply too
        // small reports NOT_ENOUGH_CACHED_ADS, not AD_NET_BLACKLISTED, even when some units in it
        // are also blocked.
        if (nextAdUnits.size < backToBackConfig.adsAmount) {
            state = AdStrategyState.BACK_TO_BACK_NOT_ENOUGH_CACHED_ADS
            revenue = totalAdValue
            return
        }

        // Blocked candidates: the pool had enough units but too many are blocked.
        // Walk the raw pool and record the first blocked unit's network and matched term.
        if (eligibleNextAdUnits.size < backToBackConfig.adsAmount) {
            state = AdStrategyState.AD_NET_BLACKLISTED
            revenue = totalAdValue
            // Units without ad info cannot be matched and are skipped. Only the first blocked unit
            // in pool order is recorded.
            nextAdUnits.mapNotNull { it.adInfo }
                .firstNotNullOfOrNull { info ->
                    blockedTermFor(info, backToBackConfig)?.let { term -> info to term }
                }
                ?.let { (info, term) ->
                    blockedNetwork = AdNetworkBlockMatcher.reportedName(info)
                    blockedTerm = term
                }
            return
        }

        // Reached only once at least adsAmount eligible units exist, so the stored adsToShow has
        // exactly adsAmount entries. With no current ad there is nothing to compare against, so
        // the chain is kept without a threshold test. isSuccessfulState treats this as success.
        if (currentAdOrNull == null) {
            state = AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY
            revenue = totalAdValue
            this.adsToShow = adsToShow
            return
        }

        val thresholdTriggered = shouldBackToBack(
            backToBackConfig = backToBackConfig,
            baselineAdRevenue = currentAdOrNull.revenue,
            chainTotalRevenue = totalAdValue
        )
        if (thresholdTriggered) {
            state = AdStrategyState.BACK_TO_BACK_THRESHOLD_MET
            revenue = totalAdValue
            // The chain is stored only on the two successful outcomes. The other outcomes leave
            // adsToShow unchanged.
            this.adsToShow = adsToShow
            return
        } else {
            state = AdStrategyState.BACK_TO_BACK_THRESHOLD_NOT_MET
            revenue = totalAdValue
            return
        }
    }

    override fun evaluateStrategy(adOpportunity: AdOpportunityParams) {
        internalEvaluateStrategy(adOpportunity)
        WildLogger.log("[Show] back-to-back decided placement_ad_type=${adOpportunity.placementAdType} outcome=${state ?: "none"}", LogLevel.DEBUG)
        adOpportunity.insertBackToBackInfo(
            state,
            revenue,
            backToBackConfig,
            blockedNetwork,
            blockedTerm
        )
    }

    override fun isSuccessfulState(): Boolean {
        val successfulStates = listOf(
            AdStrategyState.BACK_TO_BACK_THRESHOLD_MET,
            AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY
        )

        // A null state, meaning nothing was evaluated, is not successful.
        return successfulStates.contains(state)
    }

    // An empty list totals 0.0.
    private fun calculateTotalRevenue(ads: List<IWildFullScreenAd>): Double {
        var total = 0.0
        ads.forEach { total += it.revenue }
        return total
    }

    override fun show(
        determinePresentingActivity: () -> Activity?,
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((AdError?, AdOpportunityParams) -> Unit)
    ) {
        // show() requires a prior evaluateStrategy; otherwise this throws.
        val backToBackConfig = backToBackConfig!!
        // Fixed to adsAmount so analytics can compare the current position against the chain
        // length.
        adOpportunity.totalAdsToBeShown = backToBackConfig.adsAmount
        // Fresh chain: re-enable display teardown before opening the underlay.
        forceCloseTerminated = false
        forceCloseArmedThisChain = false
        // Open the underlay; the first ad of the chain is shown from its callback.
        underlayController.open(
            context = context,
            secondsToSkip = backToBackConfig.secondsToSkip,
            onSkipAnimEnded = {
                showCurrentAd(determinePresentingActivity, adOpportunity,
                    onAdRewarded, onAdClosed, onAdDisplayed, backToBackConfig)
            },
            onSkipClicked = { adsAnalytics.adUnderlaySkipped(adOpportunity) }
        )
    }

    private fun showCurrentAd(
        determinePresentingActivity: () -> Activity?,
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((AdError?, AdOpportunityParams) -> Unit),
        backToBackConfig: BackToBackConfig
    ) {
        // Marks the next ad impression as pending before the view attempt is reported.
        adOpportunity.awaitNextAdImpression()
        // currentAdPosition stays below adsAmount here, because showCurrentAd is only re-entered
        // while the position differs from adsAmount.
        val adInfo = adsToShow?.get(adOpportunity.currentAdPosition)?.adInfo
        adsAnalytics.viewAttempt(adOpportunity.getAdsViewParams(adInfo))
        val wildFullScreenAdListener = object : IWildFullScreenAdListener {
            override fun onAdLoaded(adInfo: WildAdInfo) {
                return
            }

            override fun onAdDisplayed(adInfo: WildAdInfo, isDisplayed: Boolean) {
                // Ad SDK callbacks can still arrive after force-close finished the activity; they
                // must not report events or fire host callbacks a second time.
                if (isForceCloseTerminated()) return // chain torn down — no events/callbacks
                adOpportunity.recordAdImpression(adInfo)
                if (isDisplayed) {
                    adsAnalytics.viewDisplay(adOpportunity, adInfo)
                } else {
                    adsAnalytics.viewStart(adOpportunity, adInfo)
                }
                adsDelegate?.adImpression(adInfo, adOpportunity.placementId)

                // Only the FIRST ad of the chain reports the display and arms force-close;
                // later ads' impressions must not reset the timer.
                if (adOpportunity.currentAdPosition == 0) {
                    adsDelegate?.adDisplayed(adOpportunity.adOpportunityData)
                    onAdDisplayed.invoke(null, adOpportunity)
                    // Arming happens once per chain, from the first ad's display, after the host
                    // has been told the ad was shown.
                    setupForceClose(adInfo, adOpportunity, onAdRewarded, onAdClosed)
                }

                // The second ad is on screen: schedule the underlay's fallback for it.
                if (adOpportunity.currentAdPosition == 1) {
                    underlayController.scheduleSecondAdStartFallback()
                }
            }

            override fun onAdImpressionPaid(adInfo: WildAdInfo) {
                if (isForceCloseTerminated()) return
                adsAnalytics.viewStart(adOpportunity, adInfo)
            }

            override fun onAdClicked(adInfo: WildAdInfo) {
                adsAnalytics.viewClick(adOpportunity, adInfo)
                adsDelegate?.adClicked(adOpportunity.adOpportunityData)
            }

            // A failed display ends the chain.
            override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {
                if (isForceCloseTerminated()) return
                cancelForceClose()
                adsAnalytics.viewFail(error, adOpportunity, adInfo)

                underlayController.close()
                underlayController.startCountdown()

                // A failure on the first ad is handed back through onAdDisplayed as an error. A
                // failure on a later ad ends the chain as a completed opportunity, and still
                // rewards and closes.
                if (adOpportunity.currentAdPosition == 0) {
                    onAdDisplayed.invoke(error, adOpportunity)
                } else {
                    adsAnalytics.viewOpportunitySuccess(adOpportunity)
                    if (adOpportunity.placementAdType == AdType.REWARDED) {
                        snapshotForceClose(adOpportunity)
                        adsAnalytics.viewReward(adOpportunity, adInfo)
                        adsDelegate?.adRewarded(adOpportunity.adOpportunityData)
                        onAdRewarded?.invoke(adOpportunity.adOpportunityData)
                    }
                    adsDelegate?.adClosed(adOpportunity.adOpportunityData)
                    onAdClosed?.invoke(adOpportunity.adOpportunityData)
                }
            }

            override fun onAdClosed(adInfo: WildAdInfo) {
                if (isForceCloseTerminated()) return
                // The position is incremented before the close is reported, so it counts closed
                // ads. After the last ad closes it equals adsAmount, the index just past the
                // chain.
                adOpportunity.currentAdPosition++
                snapshotForceClose(adOpportunity)
                adsAnalytics.viewClose(adOpportunity, adInfo)

                // Completion: disarm force-close before the terminal callbacks so the timer cannot
                // fire a second close.
                if (adOpportunity.currentAdPosition == backToBackConfig.adsAmount) {
                    cancelForceClose() // the chain completed — disarm the timer
                    underlayController.close()
                    underlayController.startCountdown()

                    adsAnalytics.viewOpportunitySuccess(adOpportunity)
                    if (adOpportunity.placementAdType == AdType.REWARDED) {
                        snapshotForceClose(adOpportunity)
                        adsAnalytics.viewReward(adOpportunity, adInfo)
                        adsDelegate?.adRewarded(adOpportunity.adOpportunityData) // rewarded at the end
                        onAdRewarded?.invoke(adOpportunity.adOpportunityData)
                    }
                    adsDelegate?.adClosed(adOpportunity.adOpportunityData)
                    onAdClosed?.invoke(adOpportunity.adOpportunityData)
                } else {
                    // More ads to show: after the first ad closes, schedule the underlay's
                    // fallback, then show the next ad without re-opening the underlay.
                    if (adOpportunity.currentAdPosition == 1) {
                        underlayController.scheduleFirstAdEndFallback()
                        // Each close starts the next ad from inside the listener, so the chain
                        // advances one ad per close until adsAmount ads have closed.
                        showCurrentAd(
                            determinePresentingActivity, adOpportunity,
                            onAdRewarded, onAdClosed, onAdDisplayed, backToBackConfig
                        )
                    } else showCurrentAd(
                        determinePresentingActivity, adOpportunity,
                        onAdRewarded, onAdClosed, onAdDisplayed, backToBackConfig
                    )
                }
            }

            // Per-ad reward callbacks are ignored. The reward is reported once, when the chain
            // ends or is force-closed.
            override fun onAdRewarded(adInfo: WildAdInfo) {
            }
        }

        // Show the correct adUnit from the already‐sorted adsToShow list.
        adsToShow!![adOpportunity.currentAdPosition].show(
            wildFullScreenAdListener,
            adOpportunity.placementId,
            determinePresentingActivity.invoke()!!
        )
    }
}
