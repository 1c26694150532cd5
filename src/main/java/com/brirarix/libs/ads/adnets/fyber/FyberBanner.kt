/*
 * Registers itself as the spot's request listener and as the controller's events listener, then
 * requests the ad in the constructor. Creating the view therefore starts the request. On success
 * the controller binds the ad into this FrameLayout. An impression reports viewStarted and
 * viewCompleted together, and a click reports viewClicked.
 */
package com.brirarix.libs.ads.adnets.fyber

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout

import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode

import io.reactivex.ObservableEmitter

/**
 * A Fyber banner view: it requests its ad, binds it into itself and reports on the show stream. A
 * failed request ends the stream so the next entry is tried.
 */
@SuppressLint("ViewConstructor")
class FyberBanner(
    context: Context,
    placement: String,
    private val emitter: ObservableEmitter<AdShowEvent>
) : FrameLayout(context), InneractiveAdSpot.RequestListener, InneractiveAdViewEventsListener {

    /**
     * One controller per banner, attached to the spot in init.
     */
    private val controller = InneractiveAdViewUnitController()

    init {
        // requestAd comes last so both listeners are in place before any answer can arrive.
        controller.eventsListener = this
        val spot = InneractiveAdSpotManager.get().createSpot()
        spot.addUnitController(controller)
        spot.setRequestListener(this)
        spot.requestAd(InneractiveAdRequest(placement))
    }

    /**
     * Binding emits nothing by itself; the show events come from onAdImpression.
     */
    override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) = controller.bindView(this)

    override fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot, errorCode: InneractiveErrorCode) {
        emitter.onNext(AdShowEvent.viewError())
        emitter.onComplete()
    }

    /**
     * Unlike a failed request, an impression does not complete the stream.
     */
    override fun onAdImpression(spot: InneractiveAdSpot) {
        emitter.onNext(AdShowEvent.viewStarted())
        emitter.onNext(AdShowEvent.viewCompleted())
    }

    override fun onAdClicked(spot: InneractiveAdSpot) {
        emitter.onNext(AdShowEvent.viewClicked())
    }
}
