/*
 * Wraps the caching of one waterfall entry in a Single and publishes events on the bus as it goes.
 * Provider errors and timeouts become fail results, not Single errors. The work is deferred to
 * subscription, so each subscriber gets a fresh transaction and stopwatch.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultAlreadyCached
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer

import io.reactivex.Single

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Caches one waterfall entry, reporting request, success, fail or timeout on the event bus. An
 * entry that already holds an ad is not loaded again.
 */
class DoCacheWaterfallDefinition(
    private val eventBus: EventBus,
    private val timer: Timer
) {
    operator fun invoke(info: WaterfallDefinitionInformation, cacheId: String): Single<AdCacheResult> =
        Single.defer {
            val definition = info.definition
            val transaction = CacheAdTransaction(cacheId, info, configuredTimeout = definition.timeoutInMilliseconds)
            if (definition.hasCache()) {
                val result = AdCacheResultAlreadyCached(definition.providerId, definition.adType)
                // An entry that is already cached is committed with an elapsed time of 0 and gets
                // no request event.
                eventBus.onNext(transaction.commit(result, 0).toAlreadyCachedEvent())
                return@defer Single.just<AdCacheResult>(result)
            }
            eventBus.onNext(transaction.toCacheRequestEvent())
            val stopwatch = timer.createStopwatch().start()
            // The entry's own timeout bounds the load. When it fires, RxJava signals a
            // TimeoutException, which selects the timeout event below over the fail event.
            definition.cache()
                .timeout(definition.timeoutInMilliseconds.toLong(), TimeUnit.MILLISECONDS)
                .map { result ->
                    val done = transaction.commit(result, stopwatch.stop().elapsed(TimeUnit.MILLISECONDS))
                    // A result that arrives but reports no success still counts as a fail, with
                    // its measured time.
                    eventBus.onNext(if (result.success) done.toCacheSuccessEvent() else done.toCacheFailEvent())
                    result
                }
                .onErrorReturn { error ->
                    val result = AdCacheResultProviderFail(error.toString())
                    val done = transaction.commit(result, stopwatch.stop().elapsed(TimeUnit.MILLISECONDS))
                    eventBus.onNext(if (error is TimeoutException) done.toCacheTimeoutEvent() else done.toCacheFailEvent())
                    result
                }
        }
}
