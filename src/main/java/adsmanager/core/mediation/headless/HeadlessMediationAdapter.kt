/*
 * Serves test ads from a WildMediationConfig, which is the ads config's test mediation config or
 * the default when that is absent. initialize reports a start event to analytics, may wait and may
 * fail as that config directs, and then reports either failure or success with the same start
 * time. The factory methods build headless banner, interstitial and rewarded adapters from the
 * config's ad unit maps. Every adapter they create shares the one injected coroutine scope.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

class HeadlessMediationAdapter(
    private val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val adsAnalytics: IAnalyticsReporter,
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : IWildMediationAdapter {
    override val id: MediationId = MediationId.HEADLESS
    override val version: String = "1.0.0-test"

    private val config: WildMediationConfig = adsConfig.testMediationConfig
        ?: WildMediationConfig.DEFAULT

    override suspend fun initialize() {
        adsAnalytics.mediationInitializationStart(id.toString(), version)
        // The start time is taken after the start event is sent, so any configured delay counts
        // toward the time passed to the fail or success report.
        val startTime = System.currentTimeMillis()

        if (config.shouldDelayInitWithFallback()) {
            delay(config.initDelayMsWithFallback())
        }

        // The failure check runs after the delay, so a failing init still waits first. The error
        // is reported to analytics and then thrown to the caller of initialize.
        if (config.shouldFailInitWithFallback()) {
            val error = AdError.FailedToInitializeMediation("Test mediation configured to fail initialization")
            adsAnalytics.mediationInitializationFail(id.toString(), version, startTime, error)
            throw error
        }

        adsAnalytics.mediationInitializationSuccess(id.toString(), version, startTime)
    }

    override fun createBannerAd(): IWildBannerAd? {
        // Only the first banner unit in the map's iteration order is used. If no banner units are
        // configured, this returns null and no adapter is built.
        val bannerConfig = config.bannerAdUnitsWithFallback().values.firstOrNull() ?: return null
        return HeadlessBannerAdapter(bannerConfig.adUnitId, bannerConfig, context, scope)
    }

    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd {
        // The non-null assertion throws NullPointerException when adUnitId is not a key of the
        // interstitial map.
        val interstitialConfig = config.interstitialAdUnitsWithFallback()[adUnitId]!!
        return HeadlessInterstitialAdapter(AdUnitConfig(interstitialConfig.adUnitId), interstitialConfig, scope)
    }

    /**
     * Builds one adapter per configured interstitial unit. An empty map gives an empty list.
     */
    override fun createInterstitialAds(): MutableList<IWildFullScreenAd> {
        return config.interstitialAdUnitsWithFallback().values.map { adUnitConfig ->
            HeadlessInterstitialAdapter(AdUnitConfig(adUnitConfig.adUnitId), adUnitConfig, scope)
        }.toMutableList()
    }

    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd {
        // Throws NullPointerException, as for interstitials, when adUnitId has no rewarded entry.
        val rewardedConfig = config.rewardedAdUnitsWithFallback()[adUnitId]!!
        return HeadlessRewardedAdapter(AdUnitConfig(rewardedConfig.adUnitId), rewardedConfig, scope)
    }

    override fun createRewardedAds(): MutableList<IWildFullScreenAd> {
        return config.rewardedAdUnitsWithFallback().values.map { adUnitConfig ->
            HeadlessRewardedAdapter(AdUnitConfig(adUnitConfig.adUnitId), adUnitConfig, scope)
        }.toMutableList()
    }
}
