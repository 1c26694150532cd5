/*
 * Simulates a full-screen ad with no real network: load and show start coroutines on the given
 * scope, and those coroutines wait or fail as the WildAdUnitConfig fallback flags say. load
 * suspends until loadInternal resumes the stored loadContinuation. show keeps the per-call
 * listener, reports display to it and to the global listener, and 500 ms later clears the loaded
 * state. The loaded state is isLoaded, adInfo and isLoadingAtomic, and these coroutines share it.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.utils.AdResult

import android.app.Activity

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class HeadlessFullScreenAdAdapter(
    override val adUnitConfig: AdUnitConfig,
    override val adType: AdType,
    var config: WildAdUnitConfig,
    val scope: CoroutineScope
) : IWildFullScreenAd {

    final override var adInfo: WildAdInfo? = null
        private set
    final override var lastLoadError: AdError? = null
        private set
    
    /**
     * Blocks overlapping loads: load changes it from false to true, and loadInternal sets it back
     * to false before resuming the caller.
     */
    private val isLoadingAtomic = AtomicBoolean(false)
    final override val isLoading: Boolean
        get() = isLoadingAtomic.get()
    
    override var isBeingShown: Boolean = false
    /**
     * Set by a successful load and cleared by a forced load failure or the auto-dismiss, so
     * isReady is false again after each finished show.
     */
    internal var isLoaded: Boolean = false
    override fun isReady(): Boolean = isLoaded

    /**
     * 0.0 whenever no ad is loaded, including after the auto-dismiss sets adInfo to null.
     */
    override val revenue: Double
        get() = adInfo?.revenue ?: 0.0

    // Listener that receives every callback
    var globalListener: IWildFullScreenAdListener? = null

    // Pending load call and listener of the current show call
    var loadContinuation: Continuation<AdResult<WildAdInfo>>? = null
    var showListener: IWildFullScreenAdListener? = null

    // Mock data
    private var mockAdId: String = ""

    /**
     * loadInternal and showInternal read config again after their delays, so a change here also
     * reaches calls already waiting.
     */
    fun updateConfig(newConfig: WildAdUnitConfig) {
        this.config = newConfig
    }

    override fun setListener(listener: IWildFullScreenAdListener) {
        this.globalListener = listener
    }

    override fun removeListener() {
        this.globalListener = null
    }

    override suspend fun load(): AdResult<WildAdInfo> {
        val result = suspendCoroutine<AdResult<WildAdInfo>> { continuation ->
            if (!isLoadingAtomic.compareAndSet(false, true)) {
                continuation.resume(AdResult.failure(AdError.LoadCanceled()))
                return@suspendCoroutine
            }

            loadContinuation = continuation
            scope.launch {
                loadInternal()
            }
        }

        val error = result.exceptionOrNull()
        // Rejected overlapping calls leave the error from the real load in place.
        if (error !is AdError.LoadCanceled) {
            lastLoadError = error
        }

        return result
    }

    private suspend fun loadInternal() {
        if (config.shouldDelayLoadWithFallback()) {
            delay(config.loadDelayMsWithFallback())
        }

        if (config.shouldFailLoadWithFallback()) {
            isLoaded = false
            val exception = AdError.FailedToLoad("Test mediation configured to fail load")
            // Cleared before resuming, so code that runs on resume can start a new load straight
            // away.
            isLoadingAtomic.set(false)
            val cont = loadContinuation
            // The continuation is taken and set to null before resuming, so it is resumed at most
            // once.
            loadContinuation = null
            cont?.resume(AdResult.failure(exception))
            return
        }

        isLoaded = true
        mockAdId = generateMockAdId()

        val createdAdInfo = config.getWildAdInfo()
        adInfo = createdAdInfo

        isLoadingAtomic.set(false)
        val cont = loadContinuation
        loadContinuation = null
        cont?.resume(AdResult.success(createdAdInfo))
        // The global listener hears about the load only after the caller's load has resumed.
        globalListener?.onAdLoaded(createdAdInfo)
    }

    override fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity) {
        // A second show before the first ends replaces this listener, so the first caller's
        // remaining callbacks go to the new one.
        showListener = listener
        scope.launch {
            showInternal(placementId)
        }
    }

    private suspend fun showInternal(placementId: String) {
        if (config.shouldDelayShowWithFallback()) {
            delay(config.showDelayMsWithFallback())
        }

        val currentAdInfo = adInfo
        // Happens on show without load or after an auto-dismiss; the failure carries fresh info
        // from config.
        if (currentAdInfo == null) {
            val error = AdError.AdNotReady()
            val safeInfo = config.getWildAdInfo()
            globalListener?.onAdDisplayFailed(error, safeInfo)
            showListener?.onAdDisplayFailed(error, safeInfo)
            showListener = null
            return
        }

        // adInfo is kept, so after a forced show failure the ad can still be shown again.
        if (config.shouldFailShowWithFallback()) {
            isBeingShown = false
            val error = AdError.AdPresentationFailed("Test mediation configured to fail show")
            globalListener?.onAdDisplayFailed(error, currentAdInfo)
            showListener?.onAdDisplayFailed(error, currentAdInfo)
            showListener = null
            return
        }

        isBeingShown = true
        globalListener?.onAdDisplayed(currentAdInfo, false)
        // Per-call listener also receives onAdDisplayed.
        showListener?.onAdDisplayed(currentAdInfo, false)

        // Auto-dismiss after a short delay.
        scope.launch {
            // The launching coroutine returns at once; this child ends the show 500 ms later and
            // forces a reload before the next show.
            delay(500)
            isBeingShown = false
            isLoaded = false
            adInfo = null

            // A rewarded ad watched to its close earns the reward first, as the ad SDKs report it.
            if (adType == AdType.REWARDED) {
                globalListener?.onAdRewarded(currentAdInfo)
                showListener?.onAdRewarded(currentAdInfo)
            }
            globalListener?.onAdClosed(currentAdInfo)
            showListener?.onAdClosed(currentAdInfo)
            showListener = null
        }
    }

    /**
     * Has no effect here.
     */
    override fun setBidFloor(floor: Double, fallbackFloor: Double) {}
}
