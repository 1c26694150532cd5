/*
 * Records one cache attempt for a waterfall definition. It starts with no result and zero
 * duration, and commit returns a copy holding both while the original stays as it was.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.providers.AdCacheResult

// data object to keep cache information
data class CacheAdTransaction(
        val id: String,
        val waterfallDefinitionInformation: WaterfallDefinitionInformation,
        val duration: Long = 0,
        val adCacheResult: AdCacheResult? = null,
        val configuredTimeout: Int
) {
    /**
     * copy() runs the constructor again, so these two ids always match the definition inside the
     * copy.
     */
    val placementId: String = waterfallDefinitionInformation.definition.placementId
    val providerId: String = waterfallDefinitionInformation.definition.providerId

    fun commit(adCacheResult: AdCacheResult, duration: Long): CacheAdTransaction = copy(adCacheResult = adCacheResult, duration = duration)
}
