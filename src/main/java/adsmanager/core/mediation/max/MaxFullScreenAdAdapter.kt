package adsmanager.core.mediation.max

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.ImpressionTriggerConfig
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.ImpressionTrigger
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.mediation.aps.ApsController
import adsmanager.core.utils.AdResult

import android.app.Activity

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Shared AppLovin MAX machinery for full-screen (interstitial and rewarded) ads.
 *
 * Subclasses create the SDK ad object and implement the actual load, show and readiness checks;
 * this class owns the listener callbacks, load bookkeeping and paid-impression reporting.
 */
internal abstract class MaxFullScreenAdAdapter(
    override val adUnitConfig: AdUnitConfig,
    override val adType: AdType,
    private val apsController: ApsController? = null,
    private val impressionTriggerConfig: ImpressionTriggerConfig = ImpressionTriggerConfig(),
    private val delayedRunner: DelayedRunner = MainThreadDelayedRunner,
) : IWildFullScreenAd, MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener {

    // Read from other threads, so kept @Volatile; only this adapter writes it.
    @Volatile
    final override var autoRetriesDisabled: Boolean = false
        private set
    override var b2bLoadDisabled: Boolean = false

    /**
     * Stays across shows; showListener is set by each show and cleared when the ad is hidden or
     * fails to display.
     */
    var globalListener: IWildFullScreenAdListener? = null
    var showListener: IWildFullScreenAdListener? = null
    override var isBeingShown: Boolean = false
    final override var lastLoadError: AdError? = null
        private set
    @Volatile
    final override var lastApsBidOutcome: ApsBidOutcome? = null
        private set
    // Pending load, completed by the load callbacks and cleared once resumed.
    var loadContinuation: Continuation<AdResult<WildAdInfo>>? = null
    private val isLoadingAtomic = AtomicBoolean(false)

    final override var adInfo: WildAdInfo? = null
        private set

    /** Decides which callback counts as the paid impression and runs the display fallback. */
    private val impressionTrigger = ImpressionTrigger(impressionTriggerConfig, delayedRunner)

    /**
     * Prevents future automatic load attempts once the adapter knows retrying is pointless.
     */
    protected fun disableAutoRetries() {
        autoRetriesDisabled = true
        pushStopRetries()
    }

    // Recorded when each candidate load begins; see IWildFullScreenAd currentBidFloor.
    protected var currentlyLoadingBidFloor: Double? = null
    protected var currentlyLoadingBidFloorHistory: MutableList<Double>? = null
    protected var currentlyLoadingEcpmBase: Double? = null

    override fun setListener(listener: IWildFullScreenAdListener) {
        this.globalListener = listener
    }

    override fun removeListener() {
        this.globalListener = null
    }

    // Sets the floor for the upcoming load; see IWildFullScreenAd.setBidFloor / currentBidFloor.
    override fun setBidFloor(ecpmBase: Double, bidFloor: Double) {
        currentlyLoadingBidFloor = bidFloor
        // Keep every floor tried while this load is pending.
        currentlyLoadingBidFloorHistory = currentlyLoadingBidFloorHistory ?: mutableListOf()
        // Each call adds one entry; two setBidFloor calls before a load leave two floors in the
        // history, while the current floor is the last one.
        currentlyLoadingBidFloorHistory?.add(bidFloor)
        currentlyLoadingEcpmBase = ecpmBase
    }

    override fun getCurrentBidFloor(): Double? {
        return currentlyLoadingBidFloor ?: adInfo?.bidFloor
    }

    abstract fun loadInternal()
    abstract fun showInternal(placementId: String, activity: Activity)
    protected abstract fun isSdkAdReady(): Boolean

    /**
     * Stops the SDK ad from retrying loads on its own; called from [disableAutoRetries].
     */
    protected abstract fun pushStopRetries()


    final override fun isReady(): Boolean = if (isLoading) false else isSdkAdReady()

    override val revenue: Double
        get() = adInfo?.revenue ?: 0.0

    final override val isLoading: Boolean
        get() = isLoadingAtomic.get()

    /**
     * A second call while a load is pending resumes at once with LoadCanceled and leaves the
     * pending continuation and loadInternal untouched.
     */
    override suspend fun load(): AdResult<WildAdInfo> = suspendCoroutine { cont ->
        // Only one load at a time; a concurrent call fails right away with LoadCanceled.
        if (!isLoadingAtomic.compareAndSet(false, true)) {
            cont.resume(AdResult.failure(AdError.LoadCanceled()))
        } else {
        loadContinuation = cont
        loadInternal()
        }
    }.also { result ->
        // A canceled load keeps the previous error; anything else (including success) replaces it.
        val error = result.exceptionOrNull()
        // A success sets lastLoadError to null, so it only ever describes the most recent load
        // that actually ran.
        if (error !is AdError.LoadCanceled) lastLoadError = error
    }

    /**
     * Runs the optional APS pre-bid for this MAX load, attaches the bid through
     * [setLocalExtraParameter] and then calls [loadMax]. Without an APS controller the MAX load
     * starts right away.
     */
    protected fun loadWithApsPreBid(
        setLocalExtraParameter: (String, Any?) -> Unit,
        loadMax: () -> Unit
    ) {
        val controller = apsController ?: run {
            // Cleared so an outcome from an earlier load is not reported for this one.
            lastApsBidOutcome = null // no pre-bid ran for this load
            loadMax()
            return
        }
        controller.preBid(adType) { winning, outcome ->
            lastApsBidOutcome = outcome
            MaxApsAttach.apply(winning, setLocalExtraParameter)
            loadMax()
        }
    }

    override fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity) {
        this.showListener = listener
        isBeingShown = true
        // Reset before the SDK show, so the display and revenue callbacks of this show can claim
        // the impression again.
        impressionTrigger.reset()
        showInternal(placementId, activity)
    }

    // MaxAdListener
    override fun onAdLoaded(ad: MaxAd) {
        // Stamp the load-time bid floor onto the ad info.
        val adInfo = ad.getWildAdInfo(adType).copy(
            bidFloor = currentlyLoadingBidFloor,
            ecpmBase = currentlyLoadingEcpmBase,
            bidFloorHistory = currentlyLoadingBidFloorHistory
        )
        this.adInfo = adInfo
        // Cleared before resuming, so a caller that checks isReady or starts another load right
        // after the result is not blocked by the finished load.
        isLoadingAtomic.set(false)
        // Dropped before resuming so a repeated SDK callback cannot resume the same continuation
        // twice, which would throw, and a load started by the resumed caller keeps its own.
        val cont = loadContinuation
        loadContinuation = null
        cont?.resume(AdResult.success(adInfo))
        globalListener?.onAdLoaded(adInfo)

        // Reset per-load bidding state after the callback.
        currentlyLoadingBidFloor = null
        currentlyLoadingEcpmBase = null
        currentlyLoadingBidFloorHistory = null
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        val analyticsParams = error.waterfall.toAnalyticsParams()
        // Base identifier is the MAX code; the mediated network's detail is appended when present.
        val errorCode = mediationErrorCode(error)
        // For example, code 204 with a mediated network code of 0 becomes MediationNoFill with
        // errorCode "MAX 204: " followed by the message.
        val adError = if (error.code == 204) {
            // 204 is MAX's no-fill code, reported separately from real failures.
            AdError.MediationNoFill(analyticsParams, errorCode)
        } else {
            AdError.FailedToLoad(error.message, analyticsParams, errorCode)
        }

        // The floor fields are left as they are here, so the next setBidFloor adds to the same
        // history.
        isLoadingAtomic.set(false)
        val cont = loadContinuation
        loadContinuation = null
        cont?.resume(AdResult.failure(adError))
    }

    private fun mediationErrorCode(e: MaxError): String =
        "MAX ${e.code}: ${e.message}" + if (e.mediatedNetworkErrorCode != 0)
            " (net ${e.mediatedNetworkErrorCode}: ${e.mediatedNetworkErrorMessage})" else ""

    override fun onAdDisplayed(ad: MaxAd) {
        isBeingShown = true
        // Tells listeners whether the paid impression will come from the revenue callback rather
        // than from this display.
        val impressionFromRevenueCallback = impressionTrigger.usesRevenueCallback
        // Fallback for the (rare) case adInfo was not captured at load
        val adInfo = adInfo ?: ad.getWildAdInfo(adType)
        globalListener?.onAdDisplayed(adInfo, impressionFromRevenueCallback)
        showListener?.onAdDisplayed(adInfo, impressionFromRevenueCallback)
        // Report the impression from the display if no revenue callback claims it first.
        impressionTrigger.armDeadline { reportImpression(ad, "display_fallback") }
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        isBeingShown = false
        impressionTrigger.cancelDeadline() // no impression is coming for a display failure
        val adInfo = adInfo ?: ad.getWildAdInfo(adType)
        val presentationError = AdError.AdPresentationFailed(error.message)
        globalListener?.onAdDisplayFailed(presentationError, adInfo)
        showListener?.onAdDisplayFailed(presentationError, adInfo)
        // Cleared so callbacks from a later show do not reach this show's listener.
        showListener = null
    }

    override fun onAdClicked(ad: MaxAd) {
        val adInfo = adInfo ?: ad.getWildAdInfo(adType)
        globalListener?.onAdClicked(adInfo)
        showListener?.onAdClicked(adInfo)
    }

    override fun onAdHidden(ad: MaxAd) {
        isBeingShown = false
        impressionTrigger.cancelDeadline() // a hidden ad that never paid will never report one
        val adInfo = adInfo ?: ad.getWildAdInfo(adType)
        globalListener?.onAdClosed(adInfo)
        showListener?.onAdClosed(adInfo)
        // Cleared so callbacks from a later show do not reach this show's listener.
        showListener = null
    }

    // MaxRewardedAdListener
    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        val adInfo = adInfo ?: ad.getWildAdInfo(adType)
        globalListener?.onAdRewarded(adInfo)
        showListener?.onAdRewarded(adInfo)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        // Only counts as the impression when the trigger uses the revenue callback.
        if (!impressionTrigger.usesRevenueCallback) return
        reportImpression(ad, "revenue")
    }

    // Single paid-impression construction point (revenue callback and display fallback): updates
    // the stored adInfo with the ad's revenue details, then claims through the trigger.
    private fun reportImpression(ad: MaxAd, source: String) {
        val stored = adInfo
        val adInfo = if (stored != null) {
            stored.copy(
                revenue = ad.revenue,
                precision = ad.revenuePrecision,
                creativeId = ad.creativeId ?: "",
                internalParams = ad.getInternalParams(),
                waterfallParams = ad.waterfall.toAnalyticsParams(),
            )
        } else {
            ad.getWildAdInfo(adType)
        }
        notifyPaidImpression(adInfo, source)
    }

    // Claims the one-shot impression and stamps the trigger source on the paid-impression info.
    private fun notifyPaidImpression(adInfo: WildAdInfo, source: String) {
        // claim() succeeds once per show, so the revenue callback and the display fallback never
        // both report the impression.
        if (!impressionTrigger.claim()) return
        val enriched = adInfo.copy(
            internalParams = adInfo.internalParams + ("impression_trigger" to source)
        )
        deliverPaidImpression(enriched)
    }

    private fun deliverPaidImpression(info: WildAdInfo) {
        globalListener?.onAdImpressionPaid(info)
        showListener?.onAdImpressionPaid(info)
    }
}
