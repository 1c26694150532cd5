/*
 * Records the duration of one successful exchange request for an ad load and converts it two ways:
 * into an exchange-latency analytics event carrying every field, and into a ready notification
 * carrying only the ad type. Both conversions only read fields.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

data class ExchangeLatencySuccessEvent(
    val adType: AdType,
    val trackingId: String,
    val cacheId: String,
    val waterfallSize: Int,
    val providerId: String,
    val placementId: String,
    val mergePosition: Int,
    val endpoint: ExchangeEndpoints,
    val duration: Long,
    val waterfallType: WaterfallType,
    val auctionId: String
) : Trackeable, Notificable {

    /**
     * Map keys are tracking names rather than property names: providerId goes under provider,
     * placementId under provider_placement_id, and the waterfall type is reduced by
     * toTrackingValue under isCrosspromoWaterfall.
     */
    override fun toAnalytics(): AnalyticsEvent =
        AnalyticsEvent(
            type = EventType.exchangeLatency,
            params = mapOf(
                "type" to adType,
                "trackingId" to trackingId,
                "cacheId" to cacheId,
                "waterfallSize" to waterfallSize,
                "provider" to providerId,
                "provider_placement_id" to placementId,
                "mergePosition" to mergePosition,
                "endpoint" to endpoint,
                "duration" to duration,
                "isCrosspromoWaterfall" to waterfallType.toTrackingValue(),
                "auctionId" to auctionId
            )
        )

    /**
     * The event holds no placement name, so a fixed text is sent in its place.
     */
    override fun toNotificationEvent(): NotificationEvent =
        NotificationEvent(
            type = NotificationEventType.ready,
            params = NotificationEventParams(
                adType = adType,
                placementName = "(unknown at cache time)"
            )
        )

}
