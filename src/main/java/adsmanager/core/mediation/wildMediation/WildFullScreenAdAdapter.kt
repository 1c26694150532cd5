/*
 * Base for full-screen ad adapters that turns a callback-driven SDK load into a suspending call
 * and passes ad events to two listeners. load() parks its continuation and calls loadInternal().
 * The subclass must later call onAdLoaded or onAdLoadFailed, which resumes and clears that
 * continuation. An atomic flag allows only one load at a time. show() stores a per-show listener
 * that is dropped after a display failure or close, while the global listener stays until
 * removeListener().
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.AdResult

import android.app.Activity

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

abstract class WildFullScreenAdAdapter(
    override val adUnitConfig: AdUnitConfig,
    override val adType: AdType,
    config: WildAdUnitConfig
) : IWildFullScreenAd {

    final override var adInfo: WildAdInfo? = null
    final override var isBeingShown = false
    final override var lastLoadError: AdError? = null
    internal var isLoaded: Boolean = false
    /**
     * Holds the caller suspended in load() until a load callback arrives. Each callback clears it
     * before resuming, so a repeated callback cannot resume the same continuation twice.
     */
    var loadContinuation: Continuation<AdResult<WildAdInfo>>? = null
    
    var config: WildAdUnitConfig = config
        
    fun updateConfig(newConfig: WildAdUnitConfig) {
        this.config = newConfig
    }
    override fun setBidFloor(bidFloor: Double, secondaryBidFloor: Double) {}

    private var mockAdId: String = ""

    var globalListener: IWildFullScreenAdListener? = null
    var showListener: IWildFullScreenAdListener? = null

    
    private val scope = CoroutineScope(Dispatchers.Main)

    private val isLoadingAtomic = AtomicBoolean(false)
    /**
     * Returns true from a successful compareAndSet in load() until onAdLoaded or onAdLoadFailed
     * resets the flag.
     */
    final override val isLoading: Boolean get() = isLoadingAtomic.get()

    override fun setListener(listener: IWildFullScreenAdListener) {
        this.globalListener = listener
    }

    override fun removeListener() {
        this.globalListener = null
    }
    
    override val revenue: Double
        get() = adInfo?.revenue ?: 0.0

    /**
     * If two calls overlap, the first sets the flag and waits. The second returns LoadCanceled at
     * once without calling loadInternal().
     */
    override suspend fun load(): AdResult<WildAdInfo> {
        return suspendCoroutine<AdResult<WildAdInfo>> { continuation ->
            // A load already in progress makes this call fail as canceled
            if (!isLoadingAtomic.compareAndSet(false, true)) {
                continuation.resume(AdResult.failure(AdError.LoadCanceled()))
                return@suspendCoroutine
            }
            
            this.loadContinuation = continuation
            loadInternal()
        }.also {
            // Canceled results are skipped, so an overlapping call cannot overwrite the outcome of
            // the load still running. A success stores null here, which clears any earlier error.
            if (it.exceptionOrNull() !is AdError.LoadCanceled) {
                lastLoadError = it.exceptionOrNull()
            }
        }
    }

    override fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity) {
        this.showListener = listener
        // Set before showInternal runs. Only onAdDisplayFailed or onAdClosed reset it.
        isBeingShown = true
        showInternal(placementId, activity)
    }

    // Primitives for Adapters
    abstract fun loadInternal()
    abstract fun showInternal(placementId: String, activity: Activity)

    // Utility for Adapters
    fun onAdLoaded(wildAdInfo: WildAdInfo) {
        this.adInfo = wildAdInfo
        // The flag is cleared before resuming, so a load() started by the resumed caller is not
        // rejected as canceled.
        isLoadingAtomic.set(false)
        
        val cont = loadContinuation
        loadContinuation = null
        if (cont != null) {
            cont.resume(AdResult.success(wildAdInfo))
        }

        // Only the global listener hears about a successful load. Failures reach the caller only
        // through the load result.
        globalListener?.onAdLoaded(wildAdInfo)
    }

    fun onAdLoadFailed(error: AdError) {
        isLoadingAtomic.set(false)
        
        val cont = loadContinuation
        loadContinuation = null
        if (cont != null) {
            cont.resume(AdResult.failure(error))
        }
    }

    fun onAdDisplayed(wildAdInfo: WildAdInfo) {
        isBeingShown = true
        globalListener?.onAdDisplayed(wildAdInfo, false)
        showListener?.onAdDisplayed(wildAdInfo, false)
    }

    fun onAdDisplayFailed(error: AdError, wildAdInfo: WildAdInfo) {
        isBeingShown = false
        globalListener?.onAdDisplayFailed(error, wildAdInfo)
        showListener?.onAdDisplayFailed(error, wildAdInfo)
        // Dropped after an ending event, so later callbacks are not sent to a listener from an
        // earlier show.
        showListener = null
    }

    fun onAdClicked(wildAdInfo: WildAdInfo) {
        globalListener?.onAdClicked(wildAdInfo)
        showListener?.onAdClicked(wildAdInfo)
    }

    fun onAdClosed(wildAdInfo: WildAdInfo) {
        isBeingShown = false
        globalListener?.onAdClosed(wildAdInfo)
        showListener?.onAdClosed(wildAdInfo)
        showListener = null
    }

    abstract override fun isReady(): Boolean


    fun onAdInfoChanged(wildAdInfo: WildAdInfo) {
        // Replaces adInfo without touching the load state, so revenue reports the new value from
        // then on.
        adInfo = wildAdInfo
    }

    fun onAdRewarded(adInfo: WildAdInfo) {
        globalListener?.onAdRewarded(adInfo)
        showListener?.onAdRewarded(adInfo)
    }
}
