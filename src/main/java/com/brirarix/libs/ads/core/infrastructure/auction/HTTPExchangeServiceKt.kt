/*
 * Converts an exchange auction response into the domain BidResponse. Fields are first copied into
 * a MergeResponse holding a MergeResponseBid and MergeResponsePayload, and then read back out.
 * impressionPayload and keywords are carried into the intermediate objects but do not reach the
 * BidResponse.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.BidResponse

internal fun createBidResponse(adType: AdType, exchangeAuctionResponse: ExchangeAuctionResponse): BidResponse {
    val mergeResponse = MergeResponse(
            exchangeAuctionResponse.waterfallMergePosition,
            MergeResponseBid(
                    id = exchangeAuctionResponse.realTimeBidding.id,
                    providerId = exchangeAuctionResponse.realTimeBidding.winningBid.providerId,
                    impressionPayload = exchangeAuctionResponse.realTimeBidding.winningBid.impressionPayload,
                    keywords = exchangeAuctionResponse.realTimeBidding.winningBid.keywords,
                    payload = MergeResponsePayload(
                            type = exchangeAuctionResponse.realTimeBidding.winningBid.payload.type,
                            content = exchangeAuctionResponse.realTimeBidding.winningBid.payload.content
                    )
            )
    )
    // The realTimeBidding id becomes the auctionId. The payload type becomes the mediaType. The
    // adType comes from the caller, not from the exchange response.
    return BidResponse(
            auctionId = mergeResponse.bidResponse.id,
            waterfallPosition = mergeResponse.mergePosition,
            adType = adType,
            mediaType = mergeResponse.bidResponse.payload.type,
            payload = mergeResponse.bidResponse.payload.content,
            providerId = mergeResponse.bidResponse.providerId
    )
}
