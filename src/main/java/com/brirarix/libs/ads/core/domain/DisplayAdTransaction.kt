/*
 * Describes one ad display attempt and turns it into the opportunity, failure and display events
 * the SDK emits. The data class is never changed in place; moving to another entry makes a copy
 * with the new waterfall, entry and position. The converters read provider id, auction id and
 * waterfall type from the current entry, and fall back to empty strings when there is none.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.events.DisplayEvent
import com.brirarix.libs.ads.core.domain.events.DisplayFailedEvent
import com.brirarix.libs.ads.core.domain.events.DisplayOpportunityEvent
import com.brirarix.libs.ads.core.domain.events.MissedOpportunityEvent
import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName

/**
 * One banner display opportunity: its id doubles as the opportunity id, and the definition is the
 * waterfall entry currently tried.
 */
data class DisplayAdTransaction(
    val id: String,
    val waterfallDefinition: WaterfallDefinition?,
    val waterfall: BannerWaterfall,
    val timestamp: Long,
    val location: String,
    val position: Int = 0
) {
    val adType: AdType get() = waterfall.adType
    val opportunityId: String get() = id
    /**
     * Empty when no entry has been chosen yet.
     */
    val providerId: String get() = waterfallDefinition?.providerId.orEmpty()
    /**
     * Only bid entries carry an auction id; a classic entry, or no entry, gives an empty string.
     */
    val auctionId: String get() = (waterfallDefinition as? RealTimeBiddingWaterfallDefinition)?.auctionId.orEmpty()
    val clientTimestamp: String get() = timestamp.toString()

    fun withWaterfall(waterfall: BannerWaterfall, definition: WaterfallDefinition, index: Int) =
        copy(waterfall = waterfall, waterfallDefinition = definition, position = index)
}

/**
 * Both the opportunity id and the raw id go into the event, though they are the same value, and
 * the last argument is always an empty list.
 */
fun DisplayAdTransaction.toDisplayOpportunityEvent() = DisplayOpportunityEvent(
    adType, opportunityId, waterfall.trackingId, location, waterfall.size, position, id, waterfall.waterfallType(), emptyList()
)

fun DisplayAdTransaction.toDisplayFailedEvent(reason: DisplayFailedReason) = DisplayFailedEvent(
    adType, opportunityId, waterfall.trackingId.orEmpty(), location, waterfall.size, waterfall.waterfallType(), reason,
    position, id, emptyList()
)

fun DisplayAdTransaction.toMissedOpportunityEvent() = MissedOpportunityEvent(
    adType, opportunityId, waterfall.trackingId, location, waterfall.size, position, false, id,
    waterfall.waterfallType(), emptyList()
)

/**
 * The shared builder for display events. The provider type follows from whether the current entry
 * is real-time bidding, and a missing entry counts as not bidding.
 */
private fun DisplayAdTransaction.toDisplayEvent(name: AdShowEventName, duration: Long = 0L) = DisplayEvent(
    name, adType, waterfall.waterfallType(), opportunityId, waterfall.trackingId, providerId,
    waterfallDefinition?.placementId.orEmpty(), position, waterfall.size,
    ProviderType.from(waterfallDefinition?.isRealTimeBidding == true), location, id, duration, auctionId
)

fun DisplayAdTransaction.toViewRequestEvent() = toDisplayEvent(AdShowEventName.ViewRequest)
/**
 * The duration is the time since the transaction was created. For example, timestamp 1000 and now
 * 1350 give 350. Events built without a now argument get 0.
 */
fun DisplayAdTransaction.toViewStartEvent(now: Long) = toDisplayEvent(AdShowEventName.ViewStarted, now - timestamp)
fun DisplayAdTransaction.toViewCompletedEvent() = toDisplayEvent(AdShowEventName.ViewCompleted)
fun DisplayAdTransaction.toViewClickEvent() = toDisplayEvent(AdShowEventName.ViewClicked)
fun DisplayAdTransaction.toViewErrorEvent(now: Long) = toDisplayEvent(AdShowEventName.ViewError, now - timestamp)
fun DisplayAdTransaction.toViewClosedEvent(now: Long) = toDisplayEvent(AdShowEventName.ViewClosed, now - timestamp)
fun DisplayAdTransaction.toVideoRewardedEvent() = toDisplayEvent(AdShowEventName.VideoRewarded)
fun DisplayAdTransaction.toVideoNoRewardedEvent() = toDisplayEvent(AdShowEventName.VideoNotRewarded)
