/*
 * Domain types for real-time bidding: a won Bid that turns into a waterfall definition through a
 * provider service, the BidRequest that ExchangeService.requestBid answers with a bid response,
 * and the calls that report impressions and waterfall wins. Provider data is flattened into maps
 * for the request, and EnhancedWaterfallWithAuction forwards every Waterfall member to its cached
 * waterfall while also carrying the auction, which may be null.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.CacheableWaterfall
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.RealTimeBiddingWaterfallDefinition
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.infrastructure.auction.GetBidResponse

import io.reactivex.Completable
import io.reactivex.Single

/**
 * A won auction. It can be shown once, until it expires.
 */
data class Bid(
    val auctionId: String,
    val adType: AdType,
    val payload: String,
    val providerId: String,
    val placementId: String,
    val waterfallPosition: Int,
    val timestamp: Long
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy; a copied Bid starts
     * unshown.
     */
    var shown = false

    /**
     * The age check is strict: a bid exactly at the expiration age is already invalid, and once
     * shown it never becomes valid again.
     */
    fun isValid(now: Long) = !shown && now - timestamp < Constants.DEFAULT_AUCTION_EXPIRATION_IN_MILLISECONDS

    fun toWaterfallDefinition(providerService: RealTimeBiddingProviderService) =
        RealTimeBiddingWaterfallDefinition(this, providerService)
}

class BidRequest(val trackingId: String?, val auction: BidRequestAuction)

interface BidRequestProviderData {
    fun toProviderData(): Map<String, Any?>
}

class UnityAdsProviderData(private val providerId: String, private val token: String) : BidRequestProviderData {
    override fun toProviderData(): Map<String, Any?> = mapOf("providerId" to providerId, providerId to mapOf("token" to token))
}

interface ExchangeService {
    fun requestBid(bidRequest: BidRequest): Single<GetBidResponse>
    fun notifyImpression(notificationRequest: NotificationRequest): Completable
    fun notifyWonOnTheWaterfall(notificationRequest: NotificationRequest): Completable
}

enum class Platform { Android, Ios, Invalid }

data class GeoLocation(
    val latitude: Double,
    val longitude: Double,
    val country: String,
    val region: String,
    val city: String
)

/**
 * Handed to the ad networks so bidding ones can report on the SDK's event bus.
 */
class RealTimeBiddingLogger(val eventBus: EventBus)

/**
 * A waterfall shown together with its auction; it answers as the waterfall itself.
 */
class EnhancedWaterfallWithAuction(
    private val waterfall: CacheableWaterfall,
    val auction: Auction?
) : Waterfall by waterfall
