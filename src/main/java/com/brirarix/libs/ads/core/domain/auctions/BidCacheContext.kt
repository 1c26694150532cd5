/*
 * Holds one cached bid entry: its id, timestamp, ad type and a response that may be null.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType

data class BidCacheContext(
    val id: String,
    val timestamp: Long,
    val bidResponse: BidResponse?,
    val adType: AdType
)
