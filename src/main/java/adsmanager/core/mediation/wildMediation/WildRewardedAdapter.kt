/*
 * Connects WildRewardedAd to the WildFullScreenAdAdapter base as a rewarded ad unit. It registers
 * itself as the ad's listener at construction, so the ad's callbacks reach the base class, and
 * readiness follows the ad's isLoaded flag.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.WildAdUnitConfig

import android.app.Activity

class WildRewardedAdapter(
    adUnitConfig: AdUnitConfig,
    config: WildAdUnitConfig,
    private val ad: WildRewardedAd,
    private val activity: Activity
) : WildFullScreenAdAdapter(adUnitConfig, AdType.REWARDED, config) {
    init { ad.setListener(this) }
    override fun isReady(): Boolean = ad.isLoaded
    override fun loadInternal() { ad.loadAd() }
    override fun showInternal(placementId: String, activity: Activity) { ad.showAd(placementId, activity) }
}
