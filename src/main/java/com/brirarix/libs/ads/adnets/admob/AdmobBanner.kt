package com.brirarix.libs.ads.adnets.admob

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout

import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import io.reactivex.ObservableEmitter

/**
 * An AdMob banner that loads itself and reports on the show stream: a loaded banner is a started
 * and completed view, and a failed load ends the stream so the next entry is tried.
 */
@SuppressLint("ViewConstructor")
class AdmobBanner(
    context: Context,
    unitId: String,
    adRequest: AdRequest,
    private val emitter: ObservableEmitter<AdShowEvent>
) : FrameLayout(context) {

    init {
        val adView = AdView(context)
        adView.adUnitId = unitId
        adView.adSize = AdSize.BANNER
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                emitter.onNext(AdShowEvent.viewStarted())
                emitter.onNext(AdShowEvent.viewCompleted())
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                emitter.onNext(AdShowEvent.viewError())
                emitter.onComplete()
            }

            override fun onAdClicked() {
                emitter.onNext(AdShowEvent.viewClicked())
            }
        }
        addView(adView)
        adView.loadAd(adRequest)
    }
}
