/*
 * Created per cache request. The constructor creates a spot, attaches a fullscreen controller and
 * requests the ad. The request's outcome answers cacheEmitter as either success or provider
 * failure. show stores the show emitter that later ad callbacks write to, then shows the ad if the
 * spot is ready. For rewarded video the reward listener is also registered. In that case the
 * reward flag, set between show and dismissal, decides which reward event comes before viewClosed.
 */
package com.brirarix.libs.ads.adnets.fyber

import android.app.Activity
import android.content.Context

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController

import io.reactivex.ObservableEmitter
import io.reactivex.SingleEmitter

/**
 * Requests one fullscreen Fyber ad for a placement, answers the cache with its result and reports
 * the show of that ad.
 */
class FyberInterstitialListener(
    private val context: Context,
    private val adType: AdType,
    placement: String,
    private val cacheEmitter: SingleEmitter<AdCacheResult>
) : InneractiveAdSpot.RequestListener, InneractiveFullscreenAdEventsListener, InneractiveFullScreenAdRewardedListener {

    private val spot = InneractiveAdSpotManager.get().createSpot()
    private val controller = InneractiveFullscreenUnitController()
    /**
     * Null until show runs, so events before any show are dropped by the safe calls.
     */
    private var showEmitter: ObservableEmitter<AdShowEvent>? = null
    /**
     * Reset on each show, so a reward from an earlier show does not carry over.
     */
    private var rewarded = false

    init {
        controller.eventsListener = this
        // Only rewarded video registers for reward callbacks, so onAdRewarded fires only for that
        // type.
        if (adType == AdType.REWARDED_VIDEO) controller.rewardedListener = this
        spot.addUnitController(controller)
        spot.setRequestListener(this)
        spot.requestAd(InneractiveAdRequest(placement))
    }

    fun hasCache() = spot.isReady

    fun show(emitter: ObservableEmitter<AdShowEvent>) {
        showEmitter = emitter
        rewarded = false
        // The cast throws if the context is not an Activity. Showing before the ad is ready emits
        // viewError and leaves the stream open.
        if (spot.isReady) controller.show(context as Activity) else emitter.onNext(AdShowEvent.viewError())
    }

    override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) = cacheEmitter.onSuccess(AdCacheResultSuccess())

    /**
     * A provider failure is still delivered through onSuccess, as a result value, so the cache
     * Single does not error here.
     */
    override fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot, errorCode: InneractiveErrorCode) =
        cacheEmitter.onSuccess(AdCacheResultProviderFail(errorCode.toString()))

    override fun onAdImpression(spot: InneractiveAdSpot) {
        showEmitter?.onNext(AdShowEvent.viewStarted())
    }

    override fun onAdClicked(spot: InneractiveAdSpot) {
        showEmitter?.onNext(AdShowEvent.viewClicked())
    }

    override fun onAdRewarded(spot: InneractiveAdSpot) {
        rewarded = true
    }

    /**
     * For example, a rewarded video dismissed after onAdRewarded emits videoRewarded then
     * viewClosed. One dismissed early emits videoNotRewarded then viewClosed. An interstitial
     * emits only viewClosed.
     */
    override fun onAdDismissed(spot: InneractiveAdSpot) {
        if (adType == AdType.REWARDED_VIDEO) {
            showEmitter?.onNext(if (rewarded) AdShowEvent.videoRewarded() else AdShowEvent.videoNotRewarded())
        }
        showEmitter?.onNext(AdShowEvent.viewClosed())
    }
}
