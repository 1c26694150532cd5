/*
 * Connects a MAX rewarded ad to the shared full-screen adapter base as a rewarded unit.
 * Construction registers the adapter as the ad's listener and revenue listener, and turns off auto
 * retries when the config asks for it. Loads go through the APS pre-bid helper, and shows pass the
 * placement on.
 */
package adsmanager.core.mediation.max

import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.ImpressionTriggerConfig
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner
import adsmanager.core.mediation.aps.ApsController
import android.app.Activity
import com.applovin.mediation.ads.MaxRewardedAd

/**
 * Adapter for managing MAX rewarded ad units.
 */
internal class MaxRewardedAdapter(
    override val adUnitConfig: AdUnitConfig,
    val ad: MaxRewardedAd,
    val activity: Activity,
    controller: ApsController? = null,
    impressionTriggerConfig: ImpressionTriggerConfig,
    delayedRunner: DelayedRunner = MainThreadDelayedRunner
) : MaxFullScreenAdAdapter(
    adUnitConfig,
    AdType.REWARDED,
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
        loadWithApsPreBid(
            { key, value -> ad.setLocalExtraParameter(key, value) },
            { ad.loadAd() }
        )
    }

    /**
     * The floor is sent to the SDK as a string extra parameter, and then auto retries are turned
     * off.
     */
    override fun setBidFloor(ecpmBase: Double, bidFloor: Double) {
        super.setBidFloor(ecpmBase, bidFloor)
        ad.setExtraParameter("jC7Fp", bidFloor.toString())
        disableAutoRetries()
    }

    /**
     * The ad counts as ready only when the SDK says so and adInfo is non-null.
     */
    override fun isSdkAdReady(): Boolean = ad.isReady && adInfo != null

    override fun showInternal(placementId: String, activity: Activity) {
        ad.showAd(placementId, activity)
    }

}
