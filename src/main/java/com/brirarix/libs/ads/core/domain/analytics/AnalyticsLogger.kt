/*
 * Listens to the domain event bus once start is called, skips Cads request and latency events, and
 * turns each remaining Trackeable event into one outgoing analytics call. For each event,
 * AnalyticsParamsMapper supplies the base parameters, the event's own parameters are laid over
 * them, and the merged map goes to every Analytics backend from the repository. Subscriptions are
 * kept through RxUtils' addToSubscriptions.
 */
package com.brirarix.libs.ads.core.domain.analytics

import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.events.CadsLatencyFailedEvent
import com.brirarix.libs.ads.core.domain.events.CadsLatencySuccessEvent
import com.brirarix.libs.ads.core.domain.events.CadsRequestEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Logs analytics events using all the analytics implementation available
 */
class AnalyticsLogger constructor(
    private val analyticsRepository: AnalyticsRepository,
    private val eventBus: Observable<DomainEvent>,
    private val analyticsParamsMapper: AnalyticsParamsMapper
) {

    private val log = Logger(this, LoggingPackage.ANALYTICS)

    /**
     * Nothing is tracked until this is called, and each call adds another subscription, so calling
     * it twice sends every event twice.
     */
    fun start() {
        with(RxUtils) {
            eventBus
                    .filter { !isCadsEvent(it) }
                    .subscribe {
                        if (it is Trackeable) {
                            sendEvent(it)
                        }
                    }.addToSubscriptions()
        }
    }

    /**
     * Cads request and latency events are dropped here even if they implement Trackeable.
     */
    private fun isCadsEvent(event: DomainEvent) = (event is CadsRequestEvent
            || event is CadsLatencyFailedEvent
            || event is CadsLatencySuccessEvent)

    private fun sendEvent(trackeable: Trackeable) {
        val event = trackeable.toAnalytics()
        with(RxUtils) {
            // The steps after observeOn run on the io scheduler, so the merge, logging and backend
            // calls happen off the caller's thread.
            analyticsParamsMapper.map(trackeable)
                    .observeOn(Schedulers.io())
                    .onErrorResumeNext { _: Throwable ->
                        Single.just(mutableMapOf<String, Any>())
                    }
                    .doOnError {
                        log.error(
                                "error fetching base params",
                                mapOf("type" to LogType.ANALYTICS_ERROR),
                                it
                        )
                    }
                    .doOnSuccess {
                        it.apply {
                            // Event parameters are added after the base ones, so an event value
                            // wins over a base value under the same key, such as waterfallTags or
                            // cachedProviders.
                            putAll(event.params)
                        }
                        log.info(
                                event.type.longName,
                                it
                        )
                        // Each backend is called through safeSendEvent, so an exception from one
                        // does not stop the rest from receiving the event.
                        analyticsRepository.analytics().forEach { analytics ->
                            safeSendEvent(
                                    analytics,
                                    event.type.longName,
                                    it)
                        }
                    }.toObservable().subscribe()
                    .addToSubscriptions()
        }
    }

    /**
     * Catches any Exception from a backend and logs it with the event name and parameters instead
     * of letting it reach the Rx chain.
     */
    private fun safeSendEvent(analytics: Analytics, eventName: String, eventParams: Map<String, Any>) {
        try {
            analytics.sendEvent(eventName, eventParams)
        } catch (e: Exception) {
            log.error(
                    "Failed to send event'$eventName' to $analytics",
                    eventParams,
                    e
            )
        }
    }

}
