/*
 * Immutable value grouping an ad type, placement id and payload, compared by value.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType

data class CacheBidParams(
    val adType: AdType,
    val placementId: String,
    val payload: String
)
