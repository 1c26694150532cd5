/*
 * Shows banners on a timer for one location at a time. start subscribes to lifecycle domain events
 * and sets a shared background flag. startBannerRotation checks two policies, then displays a
 * banner at once and again on each configured interval, skipping ticks while the flag says the app
 * is in the background. Each rotation is stored by location with its container, so the stop
 * methods can dispose its timer and remove its view. The flag only follows the lifecycle once
 * start has subscribed, and it lives in the companion, so every instance shares it.
 */
package com.brirarix.libs.ads.core.domain.banner

import com.brirarix.ads.BannerContainer
import com.brirarix.libs.ads.core.actions.DisplayBannerAd
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.BannerWaterfall
import com.brirarix.libs.ads.core.domain.DisplayAdTransaction
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.LifeCycleEvent
import com.brirarix.libs.ads.core.domain.events.LifeCycleState
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.toDisplayFailedEvent
import com.brirarix.libs.ads.core.domain.toDisplayOpportunityEvent
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Service that handles banner rotation logic
 */
class BannerRotationService(
        private val adsConfig: AdsConfig,
        private val displayBanner: DisplayBannerAd,
        private val policyComplianceService: PolicyComplianceService,
        private val eventBus: EventBus,
        private val bannerWaterfall: BannerWaterfall,
        private val uuidGenerator: UUIDGenerator,
        private val timer: Timer,
        private val domainEventNotifier: Observable<DomainEvent>
) {

    private var log = Logger(this, LoggingPackage.DISPLAY)

    /**
     * Keyed by location, each entry pairs the interval subscription with the container it draws
     * into, so stopping can dispose the timer and remove the banner view.
     */
    private var subscriptions: MutableMap<String, Pair<Disposable, BannerContainer>> = HashMap()

    fun start() {
        log.debug("initializing banner rotation service", mapOf("type" to LogType.CACHE))
        domainEventNotifier
                .subscribe {
                    when {
                        it is LifeCycleEvent && it.state == LifeCycleState.willEnterForeground -> {
                            log.debug("resuming banners", mapOf("type" to LogType.CACHE))
                            appIsInBackGround = false
                        }
                        it is LifeCycleEvent && it.state == LifeCycleState.willEnterBackground -> {
                            log.debug("pausing banners", mapOf("type" to LogType.CACHE))
                            appIsInBackGround = true
                        }
                    }
                }.let { RxUtils.addToSubscriptions(it) }
    }

    fun startBannerRotation(location: String, bannerContainer: BannerContainer) {
        // Stop any other possible rotation that is currently running
        stopAllBannerRotations()

        // The transaction is built before the policy checks, so a rejected attempt still reports
        // its opportunity and failure events under one transaction id.
        val transaction = createTransaction(location)
        val adsEnabledPolicyResult = policyComplianceService.adsEnabled(AdType.BANNER, adsConfig)

        // On rejection, an opportunity event and then a failed event are emitted, and no rotation
        // is stored, so the map stays empty after the earlier stop.
        if (adsEnabledPolicyResult is ShowAdPolicyReject) {
            eventBus.onNext(transaction.toDisplayOpportunityEvent())
            eventBus.onNext(transaction.toDisplayFailedEvent(adsEnabledPolicyResult.displayFailedReason))
            return
        }

        val shouldShowAdPolicyResult = policyComplianceService.shouldShowAd(AdType.BANNER, adsConfig, bannerWaterfall.isFallback, false)

        if (shouldShowAdPolicyResult is ShowAdPolicyReject) {
            eventBus.onNext(transaction.toDisplayOpportunityEvent())
            eventBus.onNext(transaction.toDisplayFailedEvent(shouldShowAdPolicyResult.displayFailedReason))
            return
        }

        // The interval is counted in whole seconds once it becomes a Long, so 30500 ms becomes 30
        // and anything under 1000 ms becomes 0.
        val secondsBetweenReloads = (adsConfig.mediaTypes.bannersConfig.timeBetweenReloadsInMilliseconds) / 1000
        val secondsBetweenReloadsLong = secondsBetweenReloads.toLong()

        log.debug("starting banner rotation", mapOf("type" to LogType.DISPLAY, "seconds" to secondsBetweenReloads))
        // startWith(0L) shows the first banner as soon as this subscribes, and flatMap merges each
        // display, so a slow display does not hold back the next tick.
        val subscription = Observable.interval(secondsBetweenReloadsLong, TimeUnit.SECONDS)
                .startWith(0L)
                .flatMap {
                    // The flag is read on every tick, so a backgrounded app skips ticks while the
                    // timer keeps running, and banners resume on the first tick after
                    // foregrounding.
                    if (!appIsInBackGround) {
                        log.debug("displaying new banner", mapOf("type" to LogType.DISPLAY))
                        displayBanner(transaction, bannerContainer)
                    } else {
                        Observable.empty<AdShowEvent>()
                    }
                }
                .subscribe()

        // All rotations were stopped at the top of this method, so the map holds at most this one
        // entry after the call.
        subscriptions[location] = Pair(subscription, bannerContainer)
    }

    /**
     * Uses the first waterfall definition, or null when the waterfall has none.
     */
    private fun createTransaction(location: String): DisplayAdTransaction {
        val currentEpochTime = timer.currentTimeMillis()
        val transactionId = uuidGenerator.next()

        return DisplayAdTransaction(transactionId, bannerWaterfall.definitions.firstOrNull(),
                bannerWaterfall, currentEpochTime, location)
    }

    fun stopAllBannerRotations() {
        subscriptions.forEach {
            it.value.first.dispose()
            it.value.second.removeBannerView()
        }
        subscriptions.clear()
    }

    /**
     * For an unknown location, remove returns null and the safe calls do nothing beyond logging.
     */
    fun stopBannerRotation(location: String) {
        val subscription = subscriptions.remove(location)
        log.debug("stopping banner rotation", mapOf("type" to LogType.DISPLAY))
        (subscription?.first)?.dispose()
        (subscription?.second)?.removeBannerView()
    }

    companion object {
        /**
         * Volatile because lifecycle events and interval ticks, which run on the computation
         * scheduler by default, may arrive on different threads.
         */
        @Volatile
        var appIsInBackGround = false
    }
}
