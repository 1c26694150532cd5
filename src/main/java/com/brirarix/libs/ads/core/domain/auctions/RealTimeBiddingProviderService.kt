/*
 * Defines what an ad provider exposes for real-time bidding: bid-request data per ad type, caching
 * a bid as a Single result, a per-type cache check, and showing a bid full-screen or in a banner
 * container as an event stream.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.ads.BannerContainer
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent

import io.reactivex.Observable
import io.reactivex.Single

interface RealTimeBiddingProviderService {

    /**
     * Defaults to null, so an implementer with no bid-request data for a type need not override
     * it.
     */
    fun getProviderData(adType: AdType): BidRequestProviderData? {
        return null
    }

    fun cacheBid(cacheBidParams: CacheBidParams): Single<AdCacheResult>

    fun hasBidCache(adType: AdType): Boolean

    fun showBid(adType: AdType, location: String): Observable<AdShowEvent>

    fun showBannerBid(location: String, bannerContainer: BannerContainer): Observable<AdShowEvent>

}
