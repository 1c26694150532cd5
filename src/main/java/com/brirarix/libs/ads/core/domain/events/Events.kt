/*
 * Analytics events for the display, cache-routine, entry-cache, exchange and config-server flows.
 * Each builds an AnalyticsEvent from an EventType and a params map keyed by AnalyticsEventsParams.
 * Nullable tracking ids go out as empty strings, waterfall types as 0 or 1, and provider types as
 * both their name and an isRTB flag. WaterfallCacheRoutineFinishEvent also yields a client
 * notification, and CadsConfigReceivedEvent carries a config with no analytics form.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEventsParams as P
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.domain.waterfalls.CachedProvider
import com.brirarix.libs.ads.core.domain.waterfalls.WaterfallExecutionSource
import com.brirarix.libs.ads.core.domain.waterfalls.toTrackingValue

data class DisplayEvent(
    val type: AdShowEventName,
    val adType: AdType,
    val waterfallType: WaterfallType,
    val opportunityId: String,
    val trackingId: String?,
    val providerId: String,
    val placementId: String,
    val position: Int,
    val size: Int,
    val providerType: ProviderType,
    val location: String,
    val cacheId: String,
    val duration: Long,
    val auctionId: String
) : Trackeable {
    /**
     * The when covers every AdShowEventName without else, so a new show event fails to compile
     * until it gets an EventType here. isRTB is derived from providerType, so an rtb display sends
     * providerType "rtb" and isRTB true.
     */
    override fun toAnalytics() = AnalyticsEvent(
        type = when (type) {
            AdShowEventName.ViewStarted -> EventType.viewStart
            AdShowEventName.ViewCompleted -> EventType.viewCompleted
            AdShowEventName.ViewError -> EventType.viewError
            AdShowEventName.ViewClicked -> EventType.viewClick
            AdShowEventName.VideoRewarded -> EventType.videoRewarded
            AdShowEventName.VideoNotRewarded -> EventType.videoNotRewarded
            AdShowEventName.ViewClosed -> EventType.viewClose
            AdShowEventName.ViewRequest -> EventType.viewRequest
        },
        params = mapOf(
            P.adType to adType.toString(),
            P.opportunityId to opportunityId,
            P.trackingId to (trackingId ?: ""),
            P.provider to providerId,
            P.placementId to placementId,
            P.waterfallPosition to position,
            P.waterfallSize to size,
            P.providerType to providerType.name,
            P.isRTB to (providerType == ProviderType.rtb),
            P.location to location,
            P.cacheId to cacheId,
            P.duration to duration,
            P.auctionId to auctionId,
            P.isFallbackWaterfall to waterfallType.toTrackingValue()
        )
    )
}

/**
 * Unlike the other display events, trackingId is non-null here and goes out as given.
 */
data class DisplayFailedEvent(
    val adType: AdType,
    val opportunityId: String,
    val trackingId: String,
    val location: String,
    val size: Int,
    val waterfallType: WaterfallType,
    val reason: DisplayFailedReason,
    val lastVisitedPosition: Int,
    val cacheId: String,
    val cachedProviders: List<CachedProvider>
) : Trackeable {
    /**
     * Sends the reason's text and the cached providers in their tracking form, next to the last
     * visited waterfall position.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.displayFailed, mapOf(
            P.adType to adType.toString(),
            P.opportunityId to opportunityId,
            P.trackingId to trackingId,
            P.location to location,
            P.waterfallSize to size,
            P.reason to reason.reason,
            P.lastVisitedPositionInWaterfall to lastVisitedPosition,
            P.cacheId to cacheId,
            P.isFallbackWaterfall to waterfallType.toTrackingValue(),
            P.cachedProviders to cachedProviders.toTrackingValue()
        )
    )
}

/**
 * Shares most params with DisplayFailedEvent but has no reason and uses the viewOpportunity type.
 */
data class DisplayOpportunityEvent(
    val adType: AdType,
    val opportunityId: String,
    val trackingId: String?,
    val location: String,
    val size: Int,
    val lastVisitedPosition: Int,
    val cacheId: String,
    val waterfallType: WaterfallType,
    val cachedProviders: List<CachedProvider>
) : Trackeable {
    override fun toAnalytics() = AnalyticsEvent(
        EventType.viewOpportunity, mapOf(
            P.adType to adType.toString(),
            P.opportunityId to opportunityId,
            P.trackingId to (trackingId ?: ""),
            P.location to location,
            P.waterfallSize to size,
            P.lastVisitedPositionInWaterfall to lastVisitedPosition,
            P.cacheId to cacheId,
            P.isFallbackWaterfall to waterfallType.toTrackingValue(),
            P.cachedProviders to cachedProviders.toTrackingValue()
        )
    )
}

/**
 * location is a WaterfallType, reported only as the 0 or 1 fallback flag; definitionsCount goes
 * out as the waterfall size.
 */
data class WaterfallCacheRoutineStartEvent(
    val id: String,
    val adType: AdType,
    val location: WaterfallType,
    val trackingId: String,
    val definitionsCount: Int
) : Trackeable {
    override fun toAnalytics() = AnalyticsEvent(
        EventType.cacheRoutineStart, mapOf(
            P.cacheId to id,
            P.adType to adType.toString(),
            P.isFallbackWaterfall to location.toTrackingValue(),
            P.trackingId to trackingId,
            P.waterfallSize to definitionsCount
        )
    )
}

data class WaterfallCacheRoutineFinishEvent(
    val id: String,
    val adType: AdType,
    val location: WaterfallType,
    val trackingId: String,
    val definitionsCount: Int,
    val duration: Long,
    val position: Int,
    val result: WaterfallExecutionResult,
    val providerId: String,
    val placementId: String,
    val source: WaterfallExecutionSource
) : Trackeable, Notificable {
    /**
     * source is written under a plain "source" key rather than an AnalyticsEventsParams key, as
     * the enum's name.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.cacheRoutineFinished, mapOf(
            P.cacheId to id,
            P.adType to adType.toString(),
            P.isFallbackWaterfall to location.toTrackingValue(),
            P.trackingId to trackingId,
            P.waterfallSize to definitionsCount,
            P.duration to duration,
            P.waterfallPosition to position,
            P.cacheRoutineResult to result.result,
            P.provider to providerId,
            P.placementId to placementId,
            "source" to source.name
        )
    )

    /**
     * No placement name is known while caching, so listeners get fixed placeholder text; only the
     * type depends on the result.
     */
    override fun toNotificationEvent() = NotificationEvent(
        result.toNotificationEventType(), NotificationEventParams(adType, "(unknown at cache time)")
    )
}

/**
 * Carries no cache id, so the params hold no cacheId linking it to one routine run.
 */
data class WaterfallCacheRoutineErrorEvent(
    val adType: AdType,
    val location: WaterfallType,
    val trackingId: String?,
    val failedReason: DisplayFailedReason
) : Trackeable {
    override fun toAnalytics() = AnalyticsEvent(
        EventType.cacheRoutineError, mapOf(
            P.adType to adType.toString(),
            P.isFallbackWaterfall to location.toTrackingValue(),
            P.trackingId to (trackingId ?: ""),
            P.reason to failedReason.reason
        )
    )
}

/**
 * A plain result record, not Trackeable, so it never becomes an analytics event on its own.
 */
data class WaterfallRoutineResult(
    val result: WaterfallExecutionResult,
    val providerId: String,
    val position: Int,
    val placementId: String
)

/**
 * success and alreadyCached both map to cacheSuccess, so analytics cannot tell a fresh cache from
 * an existing one; failure and timeout stay separate.
 */
enum class WaterfallEntryCacheEventType(val eventType: EventType) {
    request(EventType.cacheRequest),
    success(EventType.cacheSuccess),
    alreadyCached(EventType.cacheSuccess),
    failure(EventType.cacheFail),
    timeout(EventType.cacheTimeout)
}

data class WaterfallEntryCacheEvent(
    val type: WaterfallEntryCacheEventType,
    val transactionId: String,
    val adType: AdType,
    val waterfallType: WaterfallType,
    val waterfallId: String?,
    val providerId: String,
    val placementId: String,
    val waterfallPosition: Int,
    val waterfallSize: Int,
    val providerType: ProviderType,
    val duration: Long,
    val configuredTimeout: Int
) : Trackeable {
    /**
     * waterfallId is sent as trackingId and transactionId as cacheId; a null waterfallId becomes
     * an empty string.
     */
    override fun toAnalytics() = AnalyticsEvent(
        type.eventType, mapOf(
            P.cacheId to transactionId,
            P.adType to adType.toString(),
            P.isFallbackWaterfall to waterfallType.toTrackingValue(),
            P.trackingId to (waterfallId ?: ""),
            P.provider to providerId,
            P.placementId to placementId,
            P.waterfallPosition to waterfallPosition,
            P.waterfallSize to waterfallSize,
            P.providerType to providerType.name,
            P.isRTB to (providerType == ProviderType.rtb),
            P.duration to duration,
            P.configuredTimeout to configuredTimeout
        )
    )
}

/**
 * requestId goes out under the cacheId key, as in the exchange events below, so request, latency
 * and disabled events share that key.
 */
data class AuctionRequestEvent(
    val adType: AdType,
    val trackingId: String,
    val requestId: String,
    val size: Int,
    val waterfallType: WaterfallType
) : Trackeable {
    override fun toAnalytics() = AnalyticsEvent(
        EventType.auctionRequest, mapOf(
            P.adType to adType.toString(),
            P.trackingId to trackingId,
            P.cacheId to requestId,
            P.waterfallSize to size,
            P.isFallbackWaterfall to waterfallType.toTrackingValue()
        )
    )
}

data class ExchangeLatencyFailedEvent(
    val adType: AdType,
    val trackingId: String,
    val requestId: String,
    val size: Int,
    val source: ExchangeEndpoints,
    val failure: Throwable,
    val timeToFillInMillis: Long,
    val waterfallType: WaterfallType
) : Trackeable {
    /**
     * The error param is the failure's message, or its toString when the message is null.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.exchangeLatency, mapOf(
            P.adType to adType.toString(),
            P.trackingId to trackingId,
            P.cacheId to requestId,
            P.waterfallSize to size,
            P.endpoint to source.name,
            P.error to (failure.message ?: failure.toString()),
            P.duration to timeToFillInMillis,
            P.isFallbackWaterfall to waterfallType.toTrackingValue()
        )
    )
}

/**
 * Same keys as the latency failure except that reason replaces error and there is no duration.
 */
data class ExchangeDisabledEvent(
    val adType: AdType,
    val trackingId: String,
    val requestId: String,
    val size: Int,
    val source: ExchangeEndpoints,
    val reason: String,
    val waterfallType: WaterfallType
) : Trackeable {
    override fun toAnalytics() = AnalyticsEvent(
        EventType.exchangeDisabled, mapOf(
            P.adType to adType.toString(),
            P.trackingId to trackingId,
            P.cacheId to requestId,
            P.waterfallSize to size,
            P.endpoint to source.name,
            P.reason to reason,
            P.isFallbackWaterfall to waterfallType.toTrackingValue()
        )
    )
}

/**
 * Not a data class and without fields; every instance sends cadsRequest with empty params.
 */
class CadsRequestEvent : Trackeable {
    override fun toAnalytics() = AnalyticsEvent(EventType.cadsRequest, emptyMap())
}

data class CadsLatencySuccessEvent(val latency: Long) : Trackeable {
    override fun toAnalytics() = AnalyticsEvent(EventType.cadsLatency, mapOf(P.duration to latency))
}

/**
 * Shares cadsLatency with the success event; only this one adds an error param, so a failure shows
 * as a cadsLatency event carrying error.
 */
data class CadsLatencyFailedEvent(val error: Throwable, val latency: Long) : Trackeable {
    override fun toAnalytics() = AnalyticsEvent(
        EventType.cadsLatency, mapOf(P.duration to latency, P.error to (error.message ?: error.toString()))
    )
}

/**
 * Only a DomainEvent, not Trackeable, so CadsAnalyticsLogger's filter passes it by and makes no
 * analytics call for it.
 */
data class CadsConfigReceivedEvent(val adsConfig: AdsConfig) : DomainEvent
