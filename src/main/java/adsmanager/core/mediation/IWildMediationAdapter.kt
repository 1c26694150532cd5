package adsmanager.core.mediation

import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig

/**
 * One adapter per mediation SDK, identified by id, creating its banner and full-screen ads.
 */
interface IWildMediationAdapter {
    val version: String

    fun createBannerAd(): IWildBannerAd?

    fun createInterstitialAd(adUnitId: String): IWildFullScreenAd

    /**
     * The list variants create every configured unit, while the single-id variants create one.
     */
    fun createInterstitialAds(): List<IWildFullScreenAd>

    fun createRewardedAd(adUnitId: String): IWildFullScreenAd

    fun createRewardedAds(): List<IWildFullScreenAd>

    /**
     * Suspends until the mediation SDK has initialized.
     */
    suspend fun initialize()

    fun onConsentChanged() {}

    /** Forwards an app event to the mediation SDK. Default no-op. */
    fun trackAppEvent(eventName: String, params: Map<String, String>) {}

    /**
     * This mediation's loading capabilities. Defaults to [MediationLoadCapabilities] with its
     * default values.
     */
    val loadCapabilities: MediationLoadCapabilities get() = MediationLoadCapabilities()

    /** Called when the configuration changes. Default no-op. */
    fun onConfigurationChanged(newConfig: WildAdsConfig) {}
    val id: MediationId
}
