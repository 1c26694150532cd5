/*
 * Immutable value describing one bid result, tying a payload to its auction, provider and
 * waterfall position.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType

data class BidResponse(
    val auctionId: String,
    val waterfallPosition: Int,
    val adType: AdType,
    val mediaType: String,
    val payload: String,
    val providerId: String
)
