/*
 * Bridges ad-SDK events to Unity by turning each IAdsDelegate notification into a call on an
 * optional Unity-side callback interface, using only primitives, strings and string arrays. Enums
 * are converted to fixed integer codes by the companion helpers, and lists of ad infos are
 * flattened into line- and pipe-delimited strings, so the receiver must decode them with the same
 * tables and field order. Events with an ad info carry its internal params as two parallel arrays,
 * while opportunity events carry serialized snapshots of cached and displayed ads. A null callback
 * makes that event log and do nothing. The one exception is evaluateDisplayAttempt, which allows
 * display when its callback is null.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.WildLogger

/**
 * Implementation of [IAdsDelegate] that forwards SDK events to Unity
 * via callback interfaces defined in [IAdsDelegateCallbacks].
 *
 * Internal params are passed as two parallel arrays (keys + values).
 */
class UnityAdsDelegate(
    private val adCachedCallback: IAdsDelegateCallbacks.AdCachedCallback?,
    private val adClickedCallback: IAdsDelegateCallbacks.AdClickedCallback?,
    private val adClosedCallback: IAdsDelegateCallbacks.AdClosedCallback?,
    private val adDisplayedCallback: IAdsDelegateCallbacks.AdDisplayedCallback?,
    private val adDisplayFailedCallback: IAdsDelegateCallbacks.AdDisplayFailedCallback?,
    private val adRewardedCallback: IAdsDelegateCallbacks.AdRewardedCallback?,
    private val adImpressionCallback: IAdsDelegateCallbacks.AdImpressionCallback?,
    private val bannerAdShownCallback: IAdsDelegateCallbacks.BannerAdShownCallback?,
    private val bannerAdResizedCallback: IAdsDelegateCallbacks.BannerAdResizedCallback?,
    private val evaluateDisplayAttemptCallback: IAdsDelegateCallbacks.EvaluateDisplayAttemptCallback?
) : IAdsDelegate {

    /**
     * The integer codes below are the contract with the Unity receiver, so changing or reordering
     * any value changes how existing receivers read it.
     */
    companion object {
        /**
         * The when has no else, so a new MediationId constant stops compilation until it is given
         * a code here.
         */
        private fun mapMediationIdToInt(id: MediationId): Int = when (id) {
            MediationId.LEVEL_PLAY -> 0
            MediationId.MAX -> 1
            MediationId.X3M -> 2
            MediationId.TEST_MEDIATION -> 3
            MediationId.HEADLESS -> 4
        }

        /**
         * Exhaustive like the mediation map; the same codes are used for ad type, served ad type
         * and placement ad type.
         */
        private fun mapAdTypeToInt(type: AdType): Int = when (type) {
            AdType.REWARDED -> 0
            AdType.INTERSTITIAL -> 1
            AdType.BANNER -> 2
        }

        /**
         * A missing served type becomes -1, which no real ad type uses; for example, null gives -1
         * and BANNER gives 2.
         */
        private fun mapServedAdTypeToInt(type: AdType?): Int = type?.let { mapAdTypeToInt(it) } ?: -1

        /**
         * Branches use is-checks, so the first matching subclass wins, and any AdError not listed,
         * including a plain AdError such as the one built in evaluateDisplayAttempt, maps to 99.
         * The codes are not contiguous, so the receiver must match exact values rather than
         * ranges.
         */
        private fun mapAdErrorToCode(error: AdError): Int = when (error) {
            is AdError.DisabledPlacement -> 0
            is AdError.AdNotReady -> 1
            is AdError.MediationNotInitialized -> 10
            is AdError.AdPresentationFailed -> 3
            is AdError.DailyLimitReached -> 5
            is AdError.BreaksIntervalRule -> 6
            is AdError.BreaksPayingUserRule -> 7
            is AdError.BreaksFirstSessionRule -> 8
            is AdError.MemoryLimitReached -> 9
            is AdError.ConfigNotReady -> 11
            is AdError.LoadCanceled -> 12
            is AdError.FailedToLoad -> 13
            is AdError.FailedToInitializeMediation -> 14
            is AdError.NotEnoughTimeInBackground -> 15
            is AdError.IncompatibleConfig -> 16
            is AdError.AlreadyShowingAd -> 20
            else -> 99
        }

        /**
         * The codes run 0 to 33 in declaration order here, with UNKNOWN last; inserting a network
         * mid-list would shift every later code.
         */
        private fun mapAdNetworkToInt(network: AdNetwork): Int = when (network) {
            AdNetwork.AD_COLONY -> 0
            AdNetwork.AL_MEDIATION -> 1
            AdNetwork.APP_LOVIN -> 2
            AdNetwork.APPLOVIN_EXCHANGE -> 3
            AdNetwork.APS -> 4
            AdNetwork.BID_MACHINE -> 5
            AdNetwork.BIGO_ADS -> 6
            AdNetwork.CHART_BOOST -> 7
            AdNetwork.DIRECT_DEALS -> 8
            AdNetwork.DT_EXCHANGE -> 9
            AdNetwork.FACEBOOK -> 10
            AdNetwork.FYBER -> 11
            AdNetwork.ADMOB -> 12
            AdNetwork.HYPR_MX -> 13
            AdNetwork.IN_MOBI -> 14
            AdNetwork.IN_MOBI_NATIVE -> 15
            AdNetwork.IRON_SOURCE -> 16
            AdNetwork.LIFTOFF -> 17
            AdNetwork.MINTEGRAL -> 18
            AdNetwork.MOBILE_FUX -> 19
            AdNetwork.MOLOCO -> 20
            AdNetwork.OGURY -> 21
            AdNetwork.PANGLE -> 22
            AdNetwork.BRIRARIX -> 23
            AdNetwork.SMAAO -> 24
            AdNetwork.SUPER_AWESOME -> 25
            AdNetwork.TAP_JOY -> 26
            AdNetwork.TENCENT -> 27
            AdNetwork.UN -> 28
            AdNetwork.UNITY_ADS -> 29
            AdNetwork.VERVE -> 30
            AdNetwork.VUNGLE -> 31
            AdNetwork.YANDEX -> 32
            AdNetwork.UNKNOWN -> 33
        }

        /**
         * Each ad becomes one line of eight pipe-separated fields in a fixed order: mediation, bid
         * floor, network name, network code, revenue, precision, ad unit id, ad type. Lines are
         * joined with newlines, so an empty list gives an empty string and two ads give two lines.
         * Unlike the direct callbacks, a null bid floor is written as the text null, not 0.0.
         */
        private fun serializeWildAdInfoList(list: List<WildAdInfo>): String =
            list.joinToString("\n") { "${mapMediationIdToInt(it.mediationId)}|${it.bidFloor}|${it.adNetworkName}|${mapAdNetworkToInt(it.adNetwork)}|${it.revenue}|${it.precision}|${it.adUnitId}|${mapAdTypeToInt(it.adType)}" }

        /**
         * Only the strategy's name is sent, so the receiver matches on names and renaming a
         * constant changes the value it sees.
         */
        private fun serializeStrategy(data: AdOpportunityData): String =
            data.impressionStrategy.name
    }

    /**
     * Keys and values come from the two views of the same map, so index i of keys pairs with index
     * i of vals and both arrays have the same length. A null bid floor is sent as 0.0.
     */
    override fun adCached(adInfo: WildAdInfo) {
        WildLogger.log("[Bridge] adCached ad_type=${adInfo.adType} mediation=${adInfo.mediationId}", LogLevel.DEBUG)
        val keys = adInfo.internalParams.keys.toTypedArray()
        val vals = adInfo.internalParams.values.toTypedArray()
        // The argument order must match the Unity callback signature exactly, since every value is
        // positional.
        adCachedCallback?.onAdCached(
            mapMediationIdToInt(adInfo.mediationId), adInfo.bidFloor ?: 0.0, adInfo.adNetworkName,
            mapAdNetworkToInt(adInfo.adNetwork), adInfo.revenue, adInfo.precision,
            adInfo.adUnitId, keys, vals, mapAdTypeToInt(adInfo.adType),
            mapServedAdTypeToInt(adInfo.servedAdType), adInfo.creativeId
        )
    }

    /**
     * Same payload as adCached, with the placement id appended as the last argument.
     */
    override fun adImpression(adInfo: WildAdInfo, placementId: String) {
        WildLogger.log("[Bridge] adImpression ad_type=${adInfo.adType} placement=$placementId", LogLevel.DEBUG)
        val keys = adInfo.internalParams.keys.toTypedArray()
        val vals = adInfo.internalParams.values.toTypedArray()
        adImpressionCallback?.onAdImpression(
            mapMediationIdToInt(adInfo.mediationId), adInfo.bidFloor ?: 0.0, adInfo.adNetworkName,
            mapAdNetworkToInt(adInfo.adNetwork), adInfo.revenue, adInfo.precision,
            adInfo.adUnitId, keys, vals, mapAdTypeToInt(adInfo.adType),
            mapServedAdTypeToInt(adInfo.servedAdType), adInfo.creativeId, placementId
        )
    }

    /**
     * The banner size is flattened into twelve numbers after the ad fields: creative, then
     * displayed, then offset, each as width/x and height/y in units, then the same two in pixels.
     * The log line reports only the displayed size.
     */
    override fun bannerAdResized(adInfo: WildAdInfo, placementId: String, size: BannerAdSize) {
        WildLogger.log("[Bridge] bannerAdResized placement=$placementId width=${size.displayed.width} height=${size.displayed.height}", LogLevel.DEBUG)
        val keys = adInfo.internalParams.keys.toTypedArray()
        val vals = adInfo.internalParams.values.toTypedArray()
        // The field order here is identical to bannerAdShown, so a receiver can share one decoder
        // for both events.
        bannerAdResizedCallback?.onBannerAdResized(
            mapMediationIdToInt(adInfo.mediationId), adInfo.bidFloor ?: 0.0, adInfo.adNetworkName,
            mapAdNetworkToInt(adInfo.adNetwork), adInfo.revenue, adInfo.precision,
            adInfo.adUnitId, keys, vals, mapAdTypeToInt(adInfo.adType),
            mapServedAdTypeToInt(adInfo.servedAdType), adInfo.creativeId, placementId,
            size.creative.width, size.creative.height, size.creative.widthPx, size.creative.heightPx,
            size.displayed.width, size.displayed.height, size.displayed.widthPx, size.displayed.heightPx,
            size.offset.x, size.offset.y, size.offset.xPx, size.offset.yPx
        )
    }

    /**
     * Identical payload layout to bannerAdResized; only the target callback differs.
     */
    override fun bannerAdShown(adInfo: WildAdInfo, placementId: String, size: BannerAdSize) {
        WildLogger.log("[Bridge] bannerAdShown placement=$placementId width=${size.displayed.width} height=${size.displayed.height}", LogLevel.DEBUG)
        val keys = adInfo.internalParams.keys.toTypedArray()
        val vals = adInfo.internalParams.values.toTypedArray()
        bannerAdShownCallback?.onBannerAdShown(
            mapMediationIdToInt(adInfo.mediationId), adInfo.bidFloor ?: 0.0, adInfo.adNetworkName,
            mapAdNetworkToInt(adInfo.adNetwork), adInfo.revenue, adInfo.precision,
            adInfo.adUnitId, keys, vals, mapAdTypeToInt(adInfo.adType),
            mapServedAdTypeToInt(adInfo.servedAdType), adInfo.creativeId, placementId,
            size.creative.width, size.creative.height, size.creative.widthPx, size.creative.heightPx,
            size.displayed.width, size.displayed.height, size.displayed.widthPx, size.displayed.heightPx,
            size.offset.x, size.offset.y, size.offset.xPx, size.offset.yPx
        )
    }

    /**
     * Opportunity events send the placement summary, the strategy name and three serialized lists:
     * cached interstitials, cached rewarded, then displayed ads. Each list can be an empty string.
     */
    override fun adClicked(opportunityData: AdOpportunityData) {
        WildLogger.log("[Bridge] adClicked placement=${opportunityData.placementId}", LogLevel.DEBUG)
        adClickedCallback?.onAdClicked(
            mapMediationIdToInt(opportunityData.mediationId), opportunityData.revenue,
            opportunityData.placementId, mapAdTypeToInt(opportunityData.placementAdType),
            opportunityData.opportunityId, serializeStrategy(opportunityData),
            serializeWildAdInfoList(opportunityData.cachedInterstitialAdInfos),
            serializeWildAdInfoList(opportunityData.cachedRewardedAdInfos),
            serializeWildAdInfoList(opportunityData.displayedAdInfos)
        )
    }

    /**
     * Same argument layout as adClicked, sent to the displayed callback.
     */
    override fun adDisplayed(opportunityData: AdOpportunityData) {
        WildLogger.log("[Bridge] adDisplayed placement=${opportunityData.placementId}", LogLevel.DEBUG)
        adDisplayedCallback?.onAdDisplayed(
            mapMediationIdToInt(opportunityData.mediationId), opportunityData.revenue,
            opportunityData.placementId, mapAdTypeToInt(opportunityData.placementAdType),
            opportunityData.opportunityId, serializeStrategy(opportunityData),
            serializeWildAdInfoList(opportunityData.cachedInterstitialAdInfos),
            serializeWildAdInfoList(opportunityData.cachedRewardedAdInfos),
            serializeWildAdInfoList(opportunityData.displayedAdInfos)
        )
    }

    /**
     * The error is sent first as a numeric code plus its message, and a null message becomes an
     * empty string. The remaining arguments follow the layout of the other opportunity events.
     */
    override fun adDisplayFailed(error: AdError, opportunityData: AdOpportunityData) {
        WildLogger.log("[Bridge] adDisplayFailed placement=${opportunityData.placementId} reason=${error.message}", LogLevel.DEBUG)
        adDisplayFailedCallback?.onAdDisplayFailed(
            mapAdErrorToCode(error), error.message ?: "", mapMediationIdToInt(opportunityData.mediationId),
            opportunityData.revenue, opportunityData.placementId,
            mapAdTypeToInt(opportunityData.placementAdType),
            opportunityData.opportunityId, serializeStrategy(opportunityData),
            serializeWildAdInfoList(opportunityData.cachedInterstitialAdInfos),
            serializeWildAdInfoList(opportunityData.cachedRewardedAdInfos),
            serializeWildAdInfoList(opportunityData.displayedAdInfos)
        )
    }

    /**
     * Same layout as adClicked; only the callback target differs.
     */
    override fun adRewarded(opportunityData: AdOpportunityData) {
        WildLogger.log("[Bridge] adRewarded placement=${opportunityData.placementId}", LogLevel.DEBUG)
        adRewardedCallback?.onAdRewarded(
            mapMediationIdToInt(opportunityData.mediationId), opportunityData.revenue,
            opportunityData.placementId, mapAdTypeToInt(opportunityData.placementAdType),
            opportunityData.opportunityId, serializeStrategy(opportunityData),
            serializeWildAdInfoList(opportunityData.cachedInterstitialAdInfos),
            serializeWildAdInfoList(opportunityData.cachedRewardedAdInfos),
            serializeWildAdInfoList(opportunityData.displayedAdInfos)
        )
    }

    /**
     * Same layout as adClicked, sent to the closed callback.
     */
    override fun adClosed(opportunityData: AdOpportunityData) {
        WildLogger.log("[Bridge] adClosed placement=${opportunityData.placementId}", LogLevel.DEBUG)
        adClosedCallback?.onAdClosed(
            mapMediationIdToInt(opportunityData.mediationId), opportunityData.revenue,
            opportunityData.placementId, mapAdTypeToInt(opportunityData.placementAdType),
            opportunityData.opportunityId, serializeStrategy(opportunityData),
            serializeWildAdInfoList(opportunityData.cachedInterstitialAdInfos),
            serializeWildAdInfoList(opportunityData.cachedRewardedAdInfos),
            serializeWildAdInfoList(opportunityData.displayedAdInfos)
        )
    }

    /**
     * Returns null to allow the display, or an AdError to reject it. It suspends only as the
     * interface requires, and the Unity callback is called synchronously.
     */
    override suspend fun evaluateDisplayAttempt(type: AdType, placementId: String): AdError? {
        WildLogger.log("[Bridge] evaluateDisplayAttempt ad_type=$type placement=$placementId", LogLevel.DEBUG)
        // Copied to a local so the null check smart-casts for the call below.
        val callback = evaluateDisplayAttemptCallback
        if (callback == null) {
            WildLogger.log("[Bridge] evaluateDisplayAttemptCallback is null, allowing display by default", LogLevel.WARNING)
            // With no Unity hook registered, every display attempt is allowed rather than blocked.
            return null
        }
        // The ad type is passed as its integer code, for example INTERSTITIAL becomes 1.
        val allowed = callback.evaluateDisplayAttempt(mapAdTypeToInt(type), placementId)
        WildLogger.log("[Bridge] evaluateDisplayAttempt allowed=$allowed", LogLevel.DEBUG)
        // For example, a false answer for a rewarded ad returns an AdError with code text
        // evaluateDisplayFailed, which mapAdErrorToCode would report as 99 if it reached
        // adDisplayFailed.
        return if (allowed) null else AdError("Display rejected by Unity IAdsDelegate", "evaluateDisplayFailed")
    }
}
