/*
 * For one ad type, builds two ordered lists of cached entries: one from the main waterfall with
 * its auction entry merged in, and one from the waterfall fetched with the flag true, kept as
 * fallbackEntries and given no auction. Each entry keeps its index in the source waterfall, and
 * CachedProvider turns that into a tracking string. An exception thrown while reading waterfalls
 * or checking policies turns the whole result into a rejection.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.WaterfallDefinition
import com.brirarix.libs.ads.core.domain.WaterfallsRepo
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.auctions.Auction
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject

sealed class MergeWaterfallResult

data class MergeWaterfallResultSuccess(
    val waterfallEntries: MergedCachedEntries,
    val fallbackEntries: MergedCachedEntries
) : MergeWaterfallResult()

data class MergeWaterfallResultRejected(val error: Throwable) : MergeWaterfallResult()

data class MergedEntry(val originalWaterfallEntry: WaterfallDefinition, val positionOnOriginalWaterfall: Int)

data class MergedCachedEntries(
    val originalWaterfall: Waterfall,
    val entries: List<MergedEntry>,
    val reasonForEmpty: DisplayFailedReason?
) {
    fun isEmpty() = entries.isEmpty()

    fun toEventAttribute(): List<CachedProvider> = entries.map {
        CachedProvider(it.originalWaterfallEntry.providerId, it.originalWaterfallEntry.placementId, it.positionOnOriginalWaterfall)
    }
}

data class CachedProvider(val providerId: String, val placementId: String, val position: Int)

/**
 * Two providers at positions 0 and 3 give "p1:0,p2:3".
 */
fun List<CachedProvider>.toTrackingValue(): String = joinToString(",") { "${it.providerId}:${it.position}" }

/**
 * Lists, in show order, the entries that hold an ad: the cached waterfall entries, with a valid
 * auction bid placed at the position the exchange gave it. Entries the show policies reject are
 * left out, and the rejection is kept as the reason for the empty list.
 */
class MergeWaterfallService(
    private val waterfallsRepo: WaterfallsRepo,
    private val policyComplianceService: PolicyComplianceService,
    private val adsConfig: AdsConfig
) {
    fun mergeEntries(adType: AdType): MergeWaterfallResult = try {
        MergeWaterfallResultSuccess(
            merge(waterfallsRepo.getWaterfallFor(adType, false), waterfallsRepo.getAuctionFor(adType)),
            merge(waterfallsRepo.getWaterfallFor(adType, true), null)
        )
    } catch (error: Throwable) {
        MergeWaterfallResultRejected(error)
    }

    private fun merge(waterfall: Waterfall, auction: Auction?): MergedCachedEntries {
        // Indexes are taken before filtering, so entries keep their place in the full waterfall.
        // For example, definitions A, B and C with only A and C cached give positions 0 and 2.
        val entries = waterfall.definitions
            .mapIndexed { index, definition -> MergedEntry(definition, index) }
            .filter { it.originalWaterfallEntry.hasCache() }
            .toMutableList()
        auction?.getCacheWaterfallDefinition()?.let { definition ->
            val position = auction.getCachedBid()?.waterfallPosition ?: 0
            // The bid goes before the first entry at or after its position. With entries at 0 and
            // 2, a bid at 1 gives A, bid, C, and a bid at 2 also lands before C. When no entry
            // qualifies, for example a bid at 5, index is -1 and the bid is appended.
            val index = entries.indexOfFirst { it.positionOnOriginalWaterfall >= position }
            entries.add(if (index < 0) entries.size else index, MergedEntry(definition, position))
        }
        var reason: DisplayFailedReason? = null
        val allowed = entries.filter {
            // The verdict depends only on the ad type, the config, the fallback flag and whether
            // the entry is real-time bidding, so every entry with the same flag gets the same
            // answer.
            val result = policyComplianceService.shouldShowAd(
                waterfall.adType, adsConfig, waterfall.isFallback, it.originalWaterfallEntry.isRealTimeBidding
            )
            // Only the first rejection's reason is kept.
            if (result is ShowAdPolicyReject) reason = reason ?: result.displayFailedReason
            result !is ShowAdPolicyReject
        }
        // A reason is reported only when no entry is left; a list that was only partly filtered
        // carries null.
        return MergedCachedEntries(waterfall, allowed, if (allowed.isEmpty()) reason else null)
    }
}
