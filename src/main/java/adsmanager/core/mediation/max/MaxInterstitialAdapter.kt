/*
 * Connects a MAX interstitial ad to the shared full-screen adapter base as an interstitial.
 * Construction registers the adapter as the ad's listener and revenue listener. Loading goes
 * through the APS pre-bid helper, readiness comes straight from the SDK, and showing passes the
 * placement and activity on. Setting a bid floor sends it to the SDK and also turns off auto
 * retries.
 */
package adsmanager.core.mediation.max

import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.ImpressionTriggerConfig
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner
import adsmanager.core.mediation.aps.ApsController
import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd

internal class MaxInterstitialAdapter(
    override val adUnitConfig: AdUnitConfig,
    val ad: MaxInterstitialAd,
    val activity: Activity,
    controller: ApsController? = null,
    impressionTriggerConfig: ImpressionTriggerConfig,
    delayedRunner: DelayedRunner = MainThreadDelayedRunner
) : MaxFullScreenAdAdapter(
    adUnitConfig,
    AdType.INTERSTITIAL,
    controller,
    impressionTriggerConfig,
    delayedRunner
) {

    init {
        ad.setListener(this)
        ad.setRevenueListener(this)
        if (adUnitConfig.disableMaxAutoRetries) {
            disableAutoRetries()
        }
    }

    override fun pushStopRetries() {
        ad.setExtraParameter("disable_auto_retries", "true")
    }

    override fun loadInternal() {
        // The first lambda stores pre-bid pairs as local extra parameters on the ad, and the
        // second starts the SDK load.
        loadWithApsPreBid(
            { key, value -> ad.setLocalExtraParameter(key, value) },
            { ad.loadAd() }
        )
    }

    override fun setBidFloor(ecpmBase: Double, bidFloor: Double) {
        super.setBidFloor(ecpmBase, bidFloor)
        ad.setExtraParameter("jC7Fp", bidFloor.toString())
        disableAutoRetries()
    }

    override fun isSdkAdReady(): Boolean = ad.isReady

    override fun showInternal(placementId: String, activity: Activity) {
        ad.showAd(placementId, activity)
    }

}
