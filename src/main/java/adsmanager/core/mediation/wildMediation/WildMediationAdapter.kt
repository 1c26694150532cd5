/*
 * Simulates a mediation SDK for testing: it fakes initialization and builds ad objects from a
 * WildMediationConfig. initialize passes internalInitialize to ReliableExecutor with a predicate
 * that treats the memory-limit and configured-failure errors as retryable. Each attempt reports a
 * start event to analytics, then a fail or success event that carries the same start timestamp.
 * The factory methods read the banner, interstitial and rewarded unit maps from the config and
 * wrap each unit in an adapter bound to the constructor's activity.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.ReliableExecutor
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter
import android.app.Activity
import kotlinx.coroutines.delay

internal class WildMediationAdapter(
    private val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val adsAnalytics: IAnalyticsReporter,
    private val activity: Activity,
) : IWildMediationAdapter {
    override val id: MediationId = MediationId.TEST_MEDIATION
    override val version = "1.0.0-test"
    /**
     * Falls back to DEFAULT when testMediationConfig is null, so the fallback accessors below
     * always have a config to read.
     */
    private val config: WildMediationConfig = adsConfig.testMediationConfig ?: WildMediationConfig.DEFAULT

    /**
     * The parameter shadows the field of the same name; the new config goes only to super, so the
     * config field keeps the value it got at construction.
     */
    override fun onConfigurationChanged(config: WildAdsConfig) {
        super.onConfigurationChanged(config)
    }

    override fun onConsentChanged() {
        super.onConsentChanged()
    }

    override fun trackAppEvent(name: String, payload: Map<String, String>) {
        super.trackAppEvent(name, payload)
    }

    override suspend fun initialize() {
        ReliableExecutor.execute(
            name = "Mediation",
            operation = { internalInitialize() },
            shouldRetry = { throwable, _ ->
                throwable is AdError.FailedToInitializeMediation || throwable is AdError.MemoryLimitReached
            },
        )
    }

    suspend fun internalInitialize() {
        adsAnalytics.mediationInitializationStart(id.toString(), version)
        // Taken after the start event, and passed to whichever fail or success event ends this
        // attempt.
        val initStartMs = System.currentTimeMillis()
        // Checked before the optional delay, so an attempt over the memory limit fails at once
        // without waiting.
        if (memoryMonitor.isMemoryLimitInitReached()) {
            val error = AdError.MemoryLimitReached()
            adsAnalytics.mediationInitializationFail(id.toString(), version, initStartMs, error)
            throw error
        }
        // The delay runs before the failure check, so a config that both delays and fails still
        // waits the full delay before throwing.
        if (config.shouldDelayInitWithFallback()) {
            delay(config.initDelayMsWithFallback())
        }
        if (config.shouldFailInitWithFallback()) {
            val error = AdError.FailedToInitializeMediation("Test mediation configured to fail initialization")
            adsAnalytics.mediationInitializationFail(
                mediationId = id.toString(),
                sdkVersion = version,
                startTimestamp = initStartMs,
                error = error,
            )
            throw error
        }

        adsAnalytics.mediationInitializationSuccess(
            id.toString(),
            version,
            initStartMs,
        )
    }

    override fun createBannerAd(): IWildBannerAd? {
        // Only the first entry of the banner map is used; an empty map yields null instead of an
        // ad.
        val unitConfig = config.bannerAdUnitsWithFallback().values.firstOrNull() ?: return null
        return WildBannerAdapter(unitConfig.adUnitId, unitConfig, activity)
    }

    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd {
        // The non-null assertion throws NullPointerException when adUnitId is not a key in the
        // interstitial map.
        val unitConfig = config.interstitialAdUnitsWithFallback()[adUnitId]!!
        return WildInterstitialAdapter(
            adUnitConfig = AdUnitConfig(unitConfig.adUnitId),
            config = unitConfig,
            ad = WildInterstitialAd(unitConfig),
            activity = activity,
        )
    }

    override fun createInterstitialAds(): List<IWildFullScreenAd> {
        // Builds one adapter per configured unit, in the map's iteration order; an empty map gives
        // an empty list.
        return config.interstitialAdUnitsWithFallback().values.map { unitConfig ->
            WildInterstitialAdapter(
                adUnitConfig = AdUnitConfig(unitConfig.adUnitId),
                config = unitConfig,
                ad = WildInterstitialAd(unitConfig),
                activity = activity,
            )
        }.toMutableList()
    }

    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd {
        // Same lookup rule as createInterstitialAd: an unknown adUnitId throws
        // NullPointerException.
        val unitConfig = config.rewardedAdUnitsWithFallback()[adUnitId]!!
        return WildRewardedAdapter(
            adUnitConfig = AdUnitConfig(unitConfig.adUnitId),
            config = unitConfig,
            ad = WildRewardedAd(unitConfig),
            activity = activity,
        )
    }

    override fun createRewardedAds(): List<IWildFullScreenAd> {
        return config.rewardedAdUnitsWithFallback().values.map { unitConfig ->
            WildRewardedAdapter(
                adUnitConfig = AdUnitConfig(unitConfig.adUnitId),
                config = unitConfig,
                ad = WildRewardedAd(unitConfig),
                activity = activity,
            )
        }.toMutableList()
    }
}
