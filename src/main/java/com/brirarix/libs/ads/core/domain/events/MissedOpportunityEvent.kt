/*
 * Describes a chance to show an ad that went unfilled. It converts into a missed-opportunity
 * analytics event with waterfall and cache details, and into a view-fail notification named by the
 * placement tag. The conversions only read fields, so repeated calls give equal results.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.waterfalls.CachedProvider
import com.brirarix.libs.ads.core.domain.waterfalls.toTrackingValue

data class MissedOpportunityEvent(
    val adType: AdType,
    val opportunityId: String,
    val trackingId: String?,
    val tag: String,
    val waterfallSize: Int,
    val lastVisitedPositionInWaterfall: Int,
    val crosspromoFallbackEnabled: Boolean,
    val cacheId: String,
    val waterfallType: WaterfallType,
    val cachedProviders: List<CachedProvider>
) : Trackeable, Notificable {

    /**
     * A null trackingId is sent as an empty string, so the map holds no nulls. The tag goes under
     * placement, and both the waterfall type and the cached provider list are reduced with
     * toTrackingValue before being added.
     */
    override fun toAnalytics(): AnalyticsEvent =
        AnalyticsEvent(
            type = EventType.missedOpportunity,
            params = mapOf(
                "type" to adType,
                "opportunityId" to opportunityId,
                "trackingId" to (trackingId ?: ""),
                "placement" to tag,
                "waterfallSize" to waterfallSize,
                "lastVisitedPositionInWaterfall" to lastVisitedPositionInWaterfall,
                "crosspromoFallbackEnabled" to crosspromoFallbackEnabled,
                "cacheId" to cacheId,
                "isCrosspromoWaterfall" to waterfallType.toTrackingValue(),
                "cachedProviders" to cachedProviders.toTrackingValue()
            )
        )

    /**
     * The tag is used as the placement name, unlike in the latency event, which has none.
     */
    override fun toNotificationEvent(): NotificationEvent =
        NotificationEvent(
            type = NotificationEventType.viewFail,
            params = NotificationEventParams(
                adType = adType,
                placementName = tag
            )
        )
}
