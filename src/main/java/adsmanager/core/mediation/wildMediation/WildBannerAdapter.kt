/*
 * Wraps WildBannerAd behind IWildBannerAd. It builds one WildBannerAd at construction, registers
 * itself as its listener and forwards that banner's callbacks to an optional
 * IWildBannerAdListener, dropping them while none is set. The first startAutoRefresh triggers a
 * load, and the first successful display of that load starts the refresh loop; later calls only
 * resume the loop. cleanup cancels the scope shared with WildBannerAd, so loads launched
 * afterwards never run.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.api.AdError
import adsmanager.core.api.BannerDimensions
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener
import adsmanager.core.mediation.WildAdInfo

import android.app.Activity
import android.widget.FrameLayout

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

class WildBannerAdapter(
    override val adUnitId: String,
    var config: WildAdUnitConfig,
    private val activity: Activity,
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : IWildBannerAd {

    /**
     * Volatile so that a size written in onAdLoaded is seen by readers on other threads.
     */
    @Volatile
    override var creativeSize: BannerDimensions? = null
        private set

    private var listener: IWildBannerAdListener? = null
    private var isInitialLoadCalled = false
    internal val autoRefreshActive = AtomicBoolean(false)

    /**
     * Initialised after the constructor properties, which createBannerAd reads.
     */
    private val bannerAd: WildBannerAd = createBannerAd()

    private fun createBannerAd(): WildBannerAd {
        val wildAd = WildBannerAd(config, activity, scope)
        wildAd.listener = this
        return wildAd
    }

    /**
     * Unlike cleanup, this leaves the refresh loop and scope alive, so a later refresh can load
     * and show again.
     */
    override fun destroy() {
        bannerAd.clearAd()
    }

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        this.listener = null
    }

    override val view: FrameLayout
        get() = bannerAd.bannerView

    override fun load() {
        bannerAd.load()
    }

    override fun stopAutoRefresh() {
        bannerAd.pauseAutoRefresh()
        // The flag records the requested state and is cleared even if no loop was running.
        autoRefreshActive.set(false)
    }

    override fun startAutoRefresh() {
        autoRefreshActive.set(true)

        if (!isInitialLoadCalled) {
            // First time: load banner
            bannerAd.load()
            // load() only launches a coroutine, so this flag is set before the load finishes.
            isInitialLoadCalled = true
        } else {
            // Subsequent times: resume existing refresh
            bannerAd.resumeAutoRefresh()
        }
    }

    override val isAutoRefreshActive: Boolean
        get() = autoRefreshActive.get()

    // Called by WildBannerAd when ad loads
    fun onAdLoaded(adInfo: WildAdInfo) {
        // Update creative size — wildMediation always uses standard 320×50
        val density = activity.resources.displayMetrics.density
        // Set on every successful load, whatever the config says, before the listener is told.
        creativeSize = BannerDimensions.ofDp(320.0, 50.0, density)

        listener?.onAdLoaded(adInfo)
    }

    fun onAdLoadFailed(error: AdError) {
        listener?.onAdLoadFailed(error)
    }

    fun onAdDisplayed(adInfo: WildAdInfo) {
        listener?.onAdDisplayed(adInfo, false)
    }

    fun onAdDisplayFailed(adInfo: WildAdInfo, error: AdError) {
        // The listener receives the error and the ad info in the opposite order from this method's
        // parameters.
        listener?.onAdDisplayFailed(error, adInfo)
    }

    fun onAdClicked(adInfo: WildAdInfo) {
        listener?.onAdClicked(adInfo)
    }

    fun cleanup() {
        stopAutoRefresh()
        // A cancelled scope cannot be reused, so the adapter cannot load again after cleanup.
        scope.cancel()
        bannerAd.clearAd()
        listener = null
    }
}
