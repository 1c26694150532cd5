/*
 * Restarts ad caching whenever the shared domain event stream reports an ad closed or completed, a
 * failed display, or the app entering the foreground. Each event is matched to its ad type, and
 * WaterfallsRepo supplies the waterfall, keyed by fallback or not, and the auction whose cache
 * should be refilled. start() must be called before anything is recached. Both the event
 * subscription and every cache run it starts are subscribed with no handlers and passed to
 * RxUtils.addToSubscriptions, which owns their disposal.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.CacheableWaterfall
import com.brirarix.libs.ads.core.domain.WaterfallsRepo
import com.brirarix.libs.ads.core.domain.events.DisplayEvent
import com.brirarix.libs.ads.core.domain.events.DisplayFailedEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.LifeCycleEvent
import com.brirarix.libs.ads.core.domain.events.LifeCycleState
import com.brirarix.libs.ads.core.domain.events.WaterfallType
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Observable

class RecacheService(
    private val domainEventObservable: Observable<DomainEvent>,
    private val waterfallsRepo: WaterfallsRepo
) {

    private val log = Logger(this, LoggingPackage.RE_CACHE)

    /**
     * Each call adds one more subscriber to the event stream, so calling it twice would start
     * every recache twice.
     */
    fun start() {
        domainEventObservable.subscribe {
            when (it) {
                is DisplayEvent -> {
                    when (it.type) {
                        AdShowEventName.ViewClosed -> {
                            log.debug("ViewClosed re-caching", mapOf("type" to LogType.CACHE, "event" to it))

                            // The fallback flag comes from the event, so the waterfall that served
                            // the closed ad is the one refilled.
                            val waterfall = waterfallsRepo.getWaterfallFor(
                                adType = it.adType,
                                fallback = it.waterfallType.isFallback
                            )

                            // The hard cast assumes that any ad type passing shouldCache maps to a
                            // CacheableWaterfall; any other waterfall type throws inside this
                            // subscriber.
                            if (it.adType.shouldCache()) {
                                (waterfall as CacheableWaterfall).startCache(WaterfallExecutionSource.afterShow)
                                    .subscribe()
                                    .let { disposable -> RxUtils.addToSubscriptions(disposable) }

                                // The auction is refilled only after an ad from the main waterfall
                                // closes; closing a fallback ad leaves the auction as it is.
                                if (!it.waterfallType.isFallback) {
                                    waterfallsRepo.getAuctionFor(it.adType)
                                        ?.startCache()
                                        ?.subscribe()
                                        ?.let { disposable -> RxUtils.addToSubscriptions(disposable) }
                                }
                            }

                        }
                        // On completion only the auction is refilled; this branch never touches
                        // the waterfall.
                        AdShowEventName.ViewCompleted -> {
                            log.debug("ViewCompleted re-caching", mapOf("type" to LogType.CACHE, "event" to it))
                            waterfallsRepo.getAuctionFor(it.adType)
                                ?.startCache()
                                ?.subscribe()
                                ?.let { disposable -> RxUtils.addToSubscriptions(disposable) }
                        }
                        else -> {
                        }
                    }
                }
                is DisplayFailedEvent -> {
                    log.debug("DisplayFailedEvent re-caching", mapOf("type" to LogType.CACHE, "event" to it))
                    val waterfall = waterfallsRepo.getWaterfallFor(
                        adType = it.adType,
                        fallback = it.waterfallType.isFallback
                    )
                    // The auction step below sits outside this check, so a failed display refills
                    // the main auction even for ad types that skip waterfall caching.
                    if (it.adType.shouldCache()) {
                        (waterfall as CacheableWaterfall).startCache(WaterfallExecutionSource.afterShow)
                            .subscribe()
                            .let { disposable -> RxUtils.addToSubscriptions(disposable) }
                    }

                    if (!it.waterfallType.isFallback) {
                        waterfallsRepo.getAuctionFor(it.adType)
                            ?.startCache()
                            ?.subscribe()
                            ?.let { disposable -> RxUtils.addToSubscriptions(disposable) }
                    }
                }
                is LifeCycleEvent -> {
                    log.debug("LifeCycleEvent re-caching", mapOf("type" to LogType.CACHE, "event" to it))
                    when (it.state) {
                        // Only the move to the foreground triggers caching; every other lifecycle
                        // state is ignored.
                        LifeCycleState.willEnterForeground -> {
                            startFullscreenWaterfallsAndAuctions()
                        }
                        else -> {
                        }
                    }
                }
                else -> {
                }
            }
        }.let { disposable -> RxUtils.addToSubscriptions(disposable) }
    }

    /**
     * Walks every AdType, whether or not it passes shouldCache; a null auction from the repo is
     * skipped by the safe calls.
     */
    private fun startCacheForAuctions() {
        AdType.values().forEach { adType ->
            waterfallsRepo.getAuctionFor(adType)
                ?.startCache()
                ?.subscribe()
                ?.let { disposable -> RxUtils.addToSubscriptions(disposable) }
        }
    }

    /**
     * For each cached ad type, tries every WaterfallType and skips waterfalls that are not
     * cacheable. For example, two cached ad types and three waterfall types give at most six
     * startCache calls.
     */
    private fun startCacheForWaterfalls() {
        AdType.values()
            .filter { it.shouldCache() }
            .forEach { adType ->
                WaterfallType.values().forEach { waterfallType ->
                    (waterfallsRepo.getWaterfallFor(
                        adType,
                        waterfallType.isFallback
                    ) as? CacheableWaterfall)
                        ?.let { cacheableWaterfall ->
                            cacheableWaterfall.startCache(WaterfallExecutionSource.afterEnterForeground)
                        }
                        ?.subscribe()
                        ?.let { disposable -> RxUtils.addToSubscriptions(disposable) }
                }
            }
    }

    /**
     * Waterfalls are started before auctions, and each run is subscribed without waiting for the
     * previous one.
     */
    private fun startFullscreenWaterfallsAndAuctions() {
        startCacheForWaterfalls()
        startCacheForAuctions()
    }
}
