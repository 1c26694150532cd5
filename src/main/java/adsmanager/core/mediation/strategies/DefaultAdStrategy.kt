/*
 * Picks the first cached interstitial or rewarded candidate for a placement, records its revenue
 * and an outcome state, and later shows that ad while turning its listener callbacks into
 * analytics, delegate and caller notifications. evaluateStrategy must run before show, because
 * show uses the ad chosen there and dereferences it with !!. Each show call keeps its own
 * reward-granted, close-reported and overlay-armed flags, shared by the listener and the
 * force-close overlay, so reward and close are each reported at most once whichever path fires
 * first.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController
import adsmanager.core.mediation.forceclose.ForceCloseController
import adsmanager.core.utils.WildLogger

import android.app.Activity

import kotlin.jvm.Volatile

internal class DefaultAdStrategy(
    @Volatile private var adsConfig: WildAdsConfig,
    private val adsAnalytics: IAnalyticsReporter,
    private val interstitialCacheController: WildFullScreenAdCacheController,
    private val rewardedCacheController: WildFullScreenAdCacheController,
    private val adsDelegate: IAdsDelegate?,
    private val forceCloseController: ForceCloseController? = null,
    private val determineFullscreenAdActivity: () -> Activity? = { null }
) : IFullScreenAdStrategy {

    override val NAME = AdStrategy.DEFAULT
    override var revenue = 0.0
        private set
    // Null until the first evaluation, so isSuccessfulState is false and the log prints "none"
    // before then.
    private var state : AdStrategyState? = null
    // Written only when an evaluation finds a candidate; an evaluation that finds none leaves it
    // unchanged.
    private var adToShow: IWildFullScreenAd? = null

    /** Just swap the reference. */
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
    }

    // Any ad type other than INTERSTITIAL or REWARDED gets an empty list and so ends as not ready.
    // Only element 0 of the returned list is used: for candidates A (revenue 0.8) then B (revenue
    // 1.2), A is chosen and revenue becomes 0.8.
    private fun internalEvaluateStrategy(adOpportunity: AdOpportunityParams) {
        val adType = adOpportunity.placementAdType
        val cacheList = when (adType) {
            AdType.INTERSTITIAL -> interstitialCacheController.getOrderedCandidatesAds()
            AdType.REWARDED -> rewardedCacheController.getOrderedCandidatesAds()
            else -> listOf()
        }
        if (cacheList.isEmpty()) {
            state = AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY
            // Reset so a revenue from an earlier evaluation is not reported with the not-ready
            // state.
            revenue = 0.0
            return
        } else {
            val adToShow = cacheList[0]
            this.revenue = adToShow.revenue
            this.adToShow = adToShow
            this.state = AdStrategyState.PLACEMENT_AD_USED
        }
    }

    override fun evaluateStrategy(adOpportunity: AdOpportunityParams) {
        this.internalEvaluateStrategy(adOpportunity)
        val adType = adOpportunity.placementAdType
        WildLogger.log("[Show] placement decided placement_ad_type=$adType outcome=${this.state ?: "none"}", LogLevel.DEBUG)
        // Copies the decided state and revenue onto the opportunity, so later analytics for it
        // carry this decision.
        adOpportunity.insertPlacementStrategyInfo(placementStrategyState = this.state, placementStrategyRevenue = this.revenue)
    }

    override fun isSuccessfulState(): Boolean {
        // True only when the latest evaluation picked an ad; null or PLACEMENT_AD_TYPE_NOT_READY
        // gives false.
        return listOf(AdStrategyState.PLACEMENT_AD_USED).contains(state)
    }

    override fun show(
        determinePresentingActivity: () -> Activity?,
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit,
    ) {

        // Reports the attempt with the chosen ad's info, or null if no ad was chosen, before
        // anything is shown.
        adsAnalytics.viewAttempt(adOpportunity.getAdsViewParams(adToShow?.adInfo))
        // This strategy shows exactly one ad per opportunity.
        adOpportunity.totalAdsToBeShown = 1

        // Whether the force-close overlay was armed for this show; read when
        // reward/close snapshot the force-close summary.
        val forceCloseArmedThisShow = booleanArrayOf(false)

        // The close is reported at most once per show.
        var closeAlreadyReported = false

        // The reward is granted at most once per show.
        var rewardGranted = false

        val wrappedListener = object : IWildFullScreenAdListener {
            /**
             * Records the impression, reports display/start analytics, notifies the
             * delegate and the caller, then sets up the force-close overlay.
             */
            override fun onAdDisplayed(adInfo: WildAdInfo, alreadyDisplayed: Boolean) {

                adOpportunity.recordAdImpression(adInfo)

                // A repeated display callback is reported as viewDisplay; a first display as
                // viewStart.
                if (alreadyDisplayed) {
                    adsAnalytics.viewDisplay(adOpportunity, adInfo)
                } else {
                    adsAnalytics.viewStart(adOpportunity, adInfo)
                }

                adsDelegate?.adDisplayed(adOpportunity.adOpportunityData)
                adsDelegate?.adImpression(adInfo, adOpportunity.placementId)

                // The caller learns of success with a null error before the overlay is armed.
                onAdDisplayed(null, adOpportunity)

                // The lambdas read and set the show-local flags, so the overlay and this listener
                // share the same at-most-once state.
                setupForceCloseOverlay(
                    this@DefaultAdStrategy, adOpportunity, forceCloseArmedThisShow,
                    { rewardGranted }, { rewardGranted = true }, onAdRewarded,
                    { closeAlreadyReported }, { closeAlreadyReported = true }, onAdClosed, adInfo,
                )
            }

            override fun onAdLoaded(adInfo: WildAdInfo) { /* no-op */ }
            override fun onAdImpressionPaid(adInfo: WildAdInfo) {
               // A paid impression is also reported through viewStart.
               adsAnalytics.viewStart(adOpportunity, adInfo)
            }

            override fun onAdClicked(adInfo: WildAdInfo) {
                adsAnalytics.viewClick(adOpportunity, adInfo)
                adsDelegate?.adClicked(adOpportunity.adOpportunityData)
            }

            override fun onAdRewarded(adInfo: WildAdInfo) {
                grantReward(
                    { rewardGranted }, { rewardGranted = true },
                    adOpportunity, onAdRewarded, forceCloseArmedThisShow,
                    adInfo,
                )
            }

            override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {
                // Stops a pending force-close so it cannot fire after a failed display; no close
                // is reported on this path, only the error to the caller.
                forceCloseController?.cancel()
                adsAnalytics.viewFail(error, adOpportunity, adInfo)
                onAdDisplayed(error, adOpportunity)
            }

            override fun onAdClosed(adInfo: WildAdInfo) {
                reportClose(
                    { closeAlreadyReported }, { closeAlreadyReported = true },
                    adOpportunity, onAdClosed, forceCloseArmedThisShow, adInfo,
                )
            }
        }
        // Throws NullPointerException if show is called without a successful evaluation or if no
        // presenting Activity is available.
        adToShow!!.show(
            listener = wrappedListener,
            placement = adOpportunity.placementId,
            activity = determinePresentingActivity()!!
        )
    }

    /**
     * Grants the reward at most once per show().
     */
    private fun grantReward(
        rewardGranted: () -> Boolean,
        markRewardGranted: () -> Unit,
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        forceCloseArmedThisShow: BooleanArray,
        adInfo: WildAdInfo,
    ) {
        // The flag is set before any reporting, so a second trigger (listener or force-close
        // overlay) arriving during these callbacks returns here.
        if (rewardGranted()) return
        markRewardGranted()
        // Store the force-close summary on the opportunity when the overlay was armed.
        // Stores null when the overlay was not armed during this show.
        adOpportunity.forceClose = if (forceCloseArmedThisShow[0]) forceCloseController?.summary() else null
        adsAnalytics.viewReward(adOpportunity, adInfo)
        adsDelegate?.adRewarded(adOpportunity.adOpportunityData)
        onAdRewarded?.invoke(adOpportunity.adOpportunityData)
    }

    /**
     * At-most-once terminal close. The first call reports
     * viewClose + viewOpportunitySuccess + adClosed + onAdClosed and cancels
     * the force-close controller; later calls are a no-op.
     */
    private fun reportClose(
        closeAlreadyReported: () -> Boolean,
        markCloseReported: () -> Unit,
        adOpportunity: AdOpportunityParams,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        forceCloseArmedThisShow: BooleanArray,
        adInfo: WildAdInfo,
    ) {
        if (closeAlreadyReported()) return
        markCloseReported()
        // The single ad is marked as position 1 before close analytics are sent.
        adOpportunity.currentAdPosition = 1
        // Store the force-close summary on the opportunity when the overlay was armed.
        adOpportunity.forceClose = if (forceCloseArmedThisShow[0]) forceCloseController?.summary() else null
        adsAnalytics.viewClose(adOpportunity, adInfo)
        adsAnalytics.viewOpportunitySuccess(adOpportunity)
        adsDelegate?.adClosed(adOpportunity.adOpportunityData)
        onAdClosed?.invoke(adOpportunity.adOpportunityData)
        // The controller is cancelled only after all close notifications, so a force-close that
        // triggered this call has already done its reporting.
        forceCloseController?.cancel()
    }

    /**
     * Applies the placement's force-close config and, when allowed for the ad
     * network, arms the force-close overlay. On force-close the reward (rewarded
     * placements only) and the close go through [grantReward]/[reportClose], so
     * they stay at-most-once, and the fullscreen ad Activity is finished.
     */
    private fun setupForceCloseOverlay(
        strategy: DefaultAdStrategy,
        adOpportunity: AdOpportunityParams,
        forceCloseArmedThisShow: BooleanArray,
        rewardGranted: () -> Boolean,
        markRewardGranted: () -> Unit,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        closeAlreadyReported: () -> Boolean,
        markCloseReported: () -> Unit,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        adInfo: WildAdInfo,
    ) {
        // Without a controller the armed flag stays false, so reward and close store a null
        // force-close summary.
        val fc = forceCloseController ?: return
        val cfg = strategy.adsConfig.getFullscreenSpecificConfig(
            adOpportunity.placementId,
            adOpportunity.placementAdType
        )

        val networkName = adInfo.adNetwork
        val allowed = cfg.isForceCloseAllowed(networkName)
        // The config is applied even when force-close is not allowed for this ad network, passing
        // allowed=false to the controller.
        fc.applyConfig(allowed, cfg.forceCloseDelaySeconds)
        if (!allowed) return

        // Set before arming so any reward or close reported from now on includes the controller's
        // summary.
        forceCloseArmedThisShow[0] = true
        fc.arm(
            activityResolver = strategy.determineFullscreenAdActivity,
            onForceClose = {
                if (adOpportunity.placementAdType == adsmanager.core.api.AdType.REWARDED) {
                    strategy.grantReward(
                        rewardGranted,
                        markRewardGranted,
                        adOpportunity,
                        onAdRewarded,
                        forceCloseArmedThisShow,
                        adInfo,
                    )
                }
                strategy.reportClose(
                    closeAlreadyReported,
                    markCloseReported,
                    adOpportunity,
                    onAdClosed,
                    forceCloseArmedThisShow,
                    adInfo,
                )
                // Finish the fullscreen ad Activity; failures are ignored.
                runCatching {
                    // Fetched again at force-close time, so the Activity current at that moment is
                    // finished rather than one captured at arming.
                    strategy.determineFullscreenAdActivity()?.finish()
                }
            },
        )
    }
}
