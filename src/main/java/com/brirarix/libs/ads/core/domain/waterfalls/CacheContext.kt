/*
 * Describes one cache routine run over a waterfall: its id, start time, the position it reached,
 * its status and what triggered it. The repository keys these contexts by ad type and waterfall
 * type, and each put replaces the earlier one under that key.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.events.WaterfallType

import java.util.concurrent.ConcurrentHashMap

data class CacheContext(
    val id: String,
    val waterfall: Waterfall,
    val timestamp: Long,
    val lastVisitedPosition: Int,
    val status: CacheRoutineStatus,
    val source: WaterfallExecutionSource
)

enum class CacheRoutineStatus { running, finished }

enum class WaterfallExecutionSource { initial, afterShow, afterEnterForeground }

/**
 * The latest cache routine of each ad type and waterfall type.
 */
class CacheRoutineStatusRepository {
    private val contexts = ConcurrentHashMap<WaterfallKey, CacheContext>()

    fun get(adType: AdType, waterfallType: WaterfallType): CacheContext? = contexts[WaterfallKey(adType, waterfallType)]

    fun put(cacheContext: CacheContext) {
        // The key is built from the context's own waterfall, so get finds it only when given that
        // waterfall's adType and waterfallType() values.
        contexts[WaterfallKey(cacheContext.waterfall.adType, cacheContext.waterfall.waterfallType())] = cacheContext
    }
}
