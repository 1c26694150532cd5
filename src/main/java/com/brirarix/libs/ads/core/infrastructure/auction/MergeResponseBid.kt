/*
 * Holds the winning-bid fields that createBidResponse copies out of the exchange response.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

class MergeResponseBid(
        val id: String,
        val providerId: String,
        val impressionPayload: String,
        val keywords: String,
        val payload: MergeResponsePayload
)
