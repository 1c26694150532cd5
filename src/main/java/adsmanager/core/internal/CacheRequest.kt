/*
 * Records one ad cache attempt: fixed inputs such as unit, type, attempt id, strategy and floor,
 * plus mutable outcome fields set later, and turns multipliers, APS bid and per-unit trigger
 * metadata into string maps for analytics.
 */
package adsmanager.core.internal

import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import java.util.UUID

/**
 * As a data class, equals, hashCode and copy cover every constructor property, the mutable ones
 * included, so changing a var alters equality and hash.
 */
data class CacheRequest(
    val adUnitId: String,
    val adType: AdType,
    val attemptId: UUID,
    val startTimestamp: Long,
    val mediation: String,
    val strategy: CacheStrategy,
    val bidFloor: Double?,
    val bidFloorParams: BidFloorParams?,
    var apsBid: ApsBidOutcome? = null,
    var creativeMultiplier: Double = 1.0,
    var adNetMultiplier: Double = 1.0,
    var ecpmMultiplier: Double = 1.0,
    var revenue: Double? = null,
    var provider: String? = null,
    var result: CacheResult? = null,
    var adInfo: WildAdInfo? = null,
    var lastStartTimestamp: Long = startTimestamp,
    var retryCount: Int = 0,
    var finishTimestamp: Long? = null,
    var error: Throwable? = null,
    // Per-unit trigger metadata
    val loadTrigger: LoadTrigger? = null,
    val unitAttemptSeq: Int? = null,
    val backoffDelayMs: Long? = null,
    val phasedMode: Boolean? = null,
    val floorRetryCount: Int? = null
) {
    /**
     * Always returns all three keys; an untouched request reports "1.0" for each.
     */
    fun multiplierAnalyticsParams(): Map<String, String> {
        return mapOf(
            "creative_multiplier" to creativeMultiplier.toString(),
            "adnet_multiplier" to adNetMultiplier.toString(),
            "ecpm_multiplier" to ecpmMultiplier.toString()
        )
    }

    /**
     * Gives an empty map when no APS bid is attached, so the result merges without a null check.
     */
    fun apsBidAnalyticsParams(): Map<String, String> = apsBid?.analyticsParams() ?: emptyMap()

    /**
     * Adds only non-null fields, so all-null gives an empty map; unitAttemptSeq 3 alone yields
     * unit_attempt_seq=3.
     */
    fun perUnitAnalyticsParams(): Map<String, String> = buildMap {
        loadTrigger?.let { put("load_trigger", it.value) }
        unitAttemptSeq?.let { put("unit_attempt_seq", it.toString()) }
        backoffDelayMs?.let { put("backoff_delay_ms", it.toString()) }
        phasedMode?.let { put("phased_mode", it.toString()) }
        floorRetryCount?.let { put("floor_retry_count", it.toString()) }
    }
}
