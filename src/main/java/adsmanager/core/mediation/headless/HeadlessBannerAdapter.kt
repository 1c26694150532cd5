package adsmanager.core.mediation.headless

import adsmanager.core.api.AdError
import adsmanager.core.api.BannerDimensions
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener
import adsmanager.core.mediation.WildAdInfo
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Simulated banner. Config decides the load delay and whether load or show fails. Each display
 * schedules another load 5 s later.
 */
internal class HeadlessBannerAdapter(
    override val adUnitId: String,
    config: WildAdUnitConfig,
    private val context: Context,
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
    bannerView: ViewGroup? = null
) : IWildBannerAd {

    // / The configuration for this particular AdUnit
    var config: WildAdUnitConfig = config
    // Flag to track if we're currently auto-refreshing
    private val autoRefreshActive = AtomicBoolean(false)
    private var autoRefreshJob: Job? = null
    @Volatile
    override var creativeSize: BannerDimensions? = null
        private set

    override fun destroy() {
        removeViewFromParent(bannerView)
    }

    /// The listener for the ad events
    private var listener: IWildBannerAdListener? = null

    internal var isLoaded = false
    private var adInfo: WildAdInfo? = null
    private var isOnScreen: Boolean = false
    private var wasShown: Boolean = false

    // / Sets the BannerAdListener to receive callbacks for ad events
    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    // / Removes the currently set listener
    override fun removeListener() {
        this.listener = null
    }

    // / Stops the auto-refresh timer
    override fun stopAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    // / Transparent container used when no view is supplied.
    private val bannerView: ViewGroup = bannerView ?: FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(320, 50)
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    init {
        // This runs after bannerView is set, because property initialisers and init blocks run in
        // declaration order. startAutoRefresh does nothing here.
        startAutoRefresh()
    }

    override fun load() {
        scope.launch {
            loadAd()
        }
    }

    override val view: ViewGroup
        get() = bannerView

    // Computed property to check if auto-refresh is active
    override val isAutoRefreshActive: Boolean
        get() = autoRefreshActive.get()
    private suspend fun loadAd(){
        // Simulate banner loading
        if (config.shouldDelayLoadWithFallback()) {
            delay(config.loadDelayMsWithFallback())
        }

        if (config.shouldFailLoadWithFallback()) {
            isLoaded = false
            val error = AdError.FailedToLoad("Test mediation configured to fail banner load")
            // The failure callback is queued as its own coroutine on scope instead of being called
            // inline.
            scope.launch { listener?.onAdLoadFailed(error) }
            return
        }

        isLoaded = true
        creativeSize = BannerDimensions.ofDp(320.0, 50.0, context.resources.displayMetrics.density)
        val adInfo = config.getWildAdInfo()
        this.adInfo = adInfo

        listener?.onAdLoaded(adInfo)
        // Reset after onAdLoaded so each successful load can fire one display callback.
        wasShown = false
        checkIfTriggerBannerDisplayed()
    }

    // / No-op: the headless banner does not run an auto-refresh timer.
    override fun startAutoRefresh() {
    }


    // / Called when the underlying native banner is attached to the window.
    override fun onBannerAttached() {
        isOnScreen = true
        checkIfTriggerBannerDisplayed()
    }

    override fun onBannerDetached() {
        // wasShown is left as is, so reattaching fires nothing new until the next successful load.
        isOnScreen = false
    }

    internal fun checkIfTriggerBannerDisplayed() {
        // Fires at most once per load, and only when the view has a parent, is attached and an ad
        // is loaded.
        if (bannerView.parent != null && isOnScreen && isLoaded && !wasShown) {
            triggerBannerDisplayed()
        }
    }

    private fun triggerBannerDisplayed() {
        // Set before the launch, so a second check before the coroutine runs fires nothing.
        wasShown = true
        scope.launch {
            if (!config.shouldFailShowWithFallback()) {
                // adInfo is set here, because isLoaded becomes true only on loadAd's success path,
                // which also assigns adInfo.
                listener?.onAdDisplayed(adInfo!!, false)
            } else {
                val error = AdError.AdPresentationFailed("Test mediation configured to fail banner show")
                listener?.onAdDisplayFailed(error, adInfo!!)
            }

            // simulate an auto refresh cycle
            delay(5000)
            // A successful reload resets wasShown, so another display fires while the view stays
            // attached.
            loadAd()
        }
    }

    fun cleanup() {
        // The view is removed from its parent first, then the listener is dropped so no later
        // callback reaches it.
        destroy()
        listener = null
    }

    private fun removeViewFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }
}
