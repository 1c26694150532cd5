/*
 * Adapts a won bid to the WaterfallDefinition contract so the regular cache and show flow can
 * handle it. Identity fields come from the bid, and the timeout is a fixed constant rather than a
 * configured value. Loading, cache checks and showing all go to the bidding provider service.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.ads.BannerContainer
import com.brirarix.libs.ads.core.domain.auctions.Bid
import com.brirarix.libs.ads.core.domain.auctions.CacheBidParams
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent

import io.reactivex.Observable
import io.reactivex.Single

/**
 * A won bid seen as a waterfall entry: caching loads the bid's payload and showing shows the bid.
 */
class RealTimeBiddingWaterfallDefinition(
    private val bid: Bid,
    private val providerService: RealTimeBiddingProviderService
) : WaterfallDefinition {
    override val providerId: String get() = bid.providerId
    override val adType: AdType get() = bid.adType
    override val placementId: String get() = bid.placementId
    override val timeoutInMilliseconds: Int get() = Constants.DEFAULT_TIMEOUT_IN_MILLIS
    override val isRealTimeBidding: Boolean = true
    val auctionId: String get() = bid.auctionId

    override fun cache(): Single<AdCacheResult> =
        providerService.cacheBid(CacheBidParams(bid.adType, bid.placementId, bid.payload))

    /**
     * The check is keyed by ad type alone; the bid's placement and payload play no part.
     */
    override fun hasCache(): Boolean = providerService.hasBidCache(bid.adType)

    override fun show(location: String): Observable<AdShowEvent> = providerService.showBid(bid.adType, location)

    override fun showBanner(location: String, bannerContainer: BannerContainer): Observable<AdShowEvent>? =
        providerService.showBannerBid(location, bannerContainer)
}
