/*
 * Subscribes to the domain event stream and hands each event to the client's listener callbacks on
 * the Android main thread. Display events are routed by ad type and show event name. Other
 * Notificable events are converted to notification events and routed by notification type. Each
 * dispatch builds its listener list fresh, so listeners added later are reached too.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.events.DisplayEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.Notificable
import com.brirarix.libs.ads.core.domain.events.NotificationEventType
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.infrastructure.context.DeliveryContext
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Turns display and readiness events into the client's listener callbacks, on the main thread.
 * The listeners registered by the client and the default ones in DeliveryContext all hear them.
 */
class NotifyToClientListeners(
    private val events: Observable<DomainEvent>,
    private val adListenersRepository: AdListenersRepository
) {
    private val log = Logger(this, LoggingPackage.CONTROLLER)

    /**
     * Starts delivery. The subscription goes into RxUtils' shared subscriptions rather than being
     * returned. A stream error, or a listener that throws, is logged and ends the subscription, so
     * no later events reach any listener.
     */
    operator fun invoke() {
        events.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event ->
                when (event) {
                    is DisplayEvent -> notifyDisplay(event)
                    is Notificable -> notify(event)
                }
            }, { log.error("error notifying listeners", mapOf("type" to LogType.CONTROLLER), it) })
            .let { RxUtils.addToSubscriptions(it) }
    }

    private fun notifyDisplay(event: DisplayEvent) {
        // The event's location is the tag passed to every display callback.
        val tag = event.location
        when (event.adType) {
            AdType.INTERSTITIAL -> interstitials().forEach {
                when (event.type) {
                    AdShowEventName.ViewStarted -> it.onInterstitialViewStart(tag)
                    AdShowEventName.ViewClicked -> it.onInterstitialClick(tag)
                    // ViewClosed maps to onInterstitialView. Other names, such as ViewRequest or
                    // ViewError, give no interstitial callback.
                    AdShowEventName.ViewClosed -> it.onInterstitialView(tag)
                    else -> {}
                }
            }
            AdType.REWARDED_VIDEO -> rewardeds().forEach {
                when (event.type) {
                    AdShowEventName.ViewStarted -> it.onRewardedViewStart(tag)
                    AdShowEventName.ViewClicked -> it.onRewardedClick(tag)
                    AdShowEventName.VideoRewarded -> it.onRewardedFinishWithReward(tag)
                    AdShowEventName.VideoNotRewarded -> it.onRewardedFinishWithNoReward(tag)
                    else -> {}
                }
            }
            // Banners only forward ViewCompleted; their starts and clicks reach no listener.
            AdType.BANNER -> if (event.type == AdShowEventName.ViewCompleted) banners().forEach { it.onBannerCompleted(tag) }
        }
    }

    private fun notify(event: Notificable) {
        val notification = event.toNotificationEvent()
        // The placement name is the tag here, but only the viewFail callbacks take it.
        val tag = notification.params.placementName
        when (notification.type) {
            NotificationEventType.ready -> when (notification.params.adType) {
                AdType.INTERSTITIAL -> interstitials().forEach { it.onInterstitialReady() }
                AdType.REWARDED_VIDEO -> rewardeds().forEach { it.onRewardedReady() }
                AdType.BANNER -> {}
            }
            // Not-ready only reaches rewarded listeners; interstitial and banner not-ready
            // notifications are dropped.
            NotificationEventType.notReady ->
                if (notification.params.adType == AdType.REWARDED_VIDEO) rewardeds().forEach { it.onRewardedFailedToLoad() }
            NotificationEventType.viewFail -> when (notification.params.adType) {
                AdType.INTERSTITIAL -> interstitials().forEach { it.onInterstitialFail(tag) }
                AdType.REWARDED_VIDEO -> rewardeds().forEach { it.onRewardedFail(tag) }
                AdType.BANNER -> banners().forEach { it.onBannerFail(tag) }
            }
        }
    }

    /**
     * Returns a new collection on each call: the repository's listeners, followed by the
     * DeliveryContext default listener when it is set.
     */
    private fun interstitials(): Collection<InterstitialEventListener> =
        adListenersRepository.interstitialListeners + listOfNotNull(DeliveryContext.interstitialEventListener)

    private fun rewardeds(): Collection<RewardedEventListener> =
        adListenersRepository.rewardedListeners + listOfNotNull(DeliveryContext.rewardedEventListener)

    private fun banners(): Collection<BannerEventListener> =
        adListenersRepository.bannerListeners + listOfNotNull(DeliveryContext.bannerListener)
}
