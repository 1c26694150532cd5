/*
 * Turns a cache transaction into a WaterfallEntryCacheEvent of a given type, copying ids, position
 * and size from its definition information along with its duration and a timeout. Each named
 * helper fixes the event type and passes the transaction's own configuredTimeout. The two-argument
 * form lets a caller report some other timeout.
 */
@file:JvmName("CacheAdTransactionKt")

package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.events.WaterfallEntryCacheEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallEntryCacheEventType
import com.brirarix.libs.ads.core.domain.events.WaterfallType

/**
 * Request events also carry configuredTimeout, through the one-argument overload. Their duration
 * is whatever the transaction holds, which is 0 until commit is called.
 */
fun CacheAdTransaction.toCacheRequestEvent() =
        toCacheEventWith(WaterfallEntryCacheEventType.request)

fun CacheAdTransaction.toCacheSuccessEvent() =
        toCacheEventWith(WaterfallEntryCacheEventType.success,configuredTimeout)

fun CacheAdTransaction.toAlreadyCachedEvent() =
        toCacheEventWith(WaterfallEntryCacheEventType.alreadyCached,configuredTimeout)

fun CacheAdTransaction.toCacheFailEvent() =
        toCacheEventWith(WaterfallEntryCacheEventType.failure,configuredTimeout)

fun CacheAdTransaction.toCacheTimeoutEvent() =
        toCacheEventWith(WaterfallEntryCacheEventType.timeout,configuredTimeout)

/**
 * Behaves the same as the two-argument form called with configuredTimeout.
 */
fun CacheAdTransaction.toCacheEventWith(type: WaterfallEntryCacheEventType) =
        toCacheEventWith(type, configuredTimeout)

/**
 * waterfallType and providerType are derived from the boolean flags isFallback and
 * isRealTimeBidding through their from factories.
 */
fun CacheAdTransaction.toCacheEventWith(type: WaterfallEntryCacheEventType, timeout: Int) =
        WaterfallEntryCacheEvent(
                type = type,
                transactionId = id,
                adType = waterfallDefinitionInformation.definition.adType,
                waterfallType = WaterfallType.from(waterfallDefinitionInformation.isFallback),
                waterfallId = waterfallDefinitionInformation.trackingId,
                providerId = waterfallDefinitionInformation.definition.providerId,
                placementId = waterfallDefinitionInformation.definition.placementId,
                waterfallPosition = waterfallDefinitionInformation.waterfallPosition,
                waterfallSize = waterfallDefinitionInformation.waterfallSize,
                providerType = ProviderType.from(waterfallDefinitionInformation.definition.isRealTimeBidding),
                duration = duration,
                configuredTimeout = timeout
        )
