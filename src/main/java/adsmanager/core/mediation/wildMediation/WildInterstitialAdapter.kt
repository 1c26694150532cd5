/*
 * Connects a WildInterstitialAd to the shared full-screen adapter. Readiness, loading and showing
 * are handed to the ad, and the adapter registers itself as the ad's listener when it is
 * constructed.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.WildAdUnitConfig
import android.app.Activity

class WildInterstitialAdapter(
    adUnitConfig: AdUnitConfig,
    config: WildAdUnitConfig,
    private val ad: WildInterstitialAd,
    private val activity: Activity
) : WildFullScreenAdAdapter(adUnitConfig, AdType.INTERSTITIAL, config) {
    init {
        ad.setListener(this)
    }

    override fun isReady(): Boolean = ad.isLoaded

    override fun loadInternal() = ad.loadAd()

    override fun showInternal(placementId: String, activity: Activity) = ad.showAd(placementId, activity)
}
