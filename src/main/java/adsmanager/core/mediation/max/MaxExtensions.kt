/*
 * Turns MAX ad data into the cross-mediation types: ad info for listeners, a flat string map for
 * analytics, and a creative size in BannerDimensions. getWildAdInfo builds on getInternalParams
 * and the waterfall flattening, and each waterfall entry is encoded by toCompactString with
 * failedState and sanitizedWaterfallToken. Nullable MAX fields become empty strings, so the maps
 * hold only non-null values.
 */
package adsmanager.core.mediation.max

import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerDimensions
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo

/**
 * A missing creative id becomes an empty string, and the waterfall is flattened the same way as in
 * load failures.
 */
fun MaxAd.getWildAdInfo(adType: AdType): WildAdInfo = WildAdInfo(
    mediationId = MediationId.MAX,
    adNetworkName = networkName,
    adNetwork = AdNetwork.fromString(networkName),
    revenue = revenue,
    precision = revenuePrecision,
    adUnitId = adUnitId,
    internalParams = getInternalParams(),
    adType = adType,
    creativeId = creativeId ?: "",
    waterfallParams = waterfall.toAnalyticsParams(),
)

/**
 * Passthrough of MAX ad signals for internal analytics.
 */
fun MaxAd.getInternalParams(): Map<String, String> = mapOf(
    "max_ad_unit_id" to adUnitId,
    "max_format" to format.label,
    "max_network_name" to networkName,
    "max_placement" to (placement ?: ""),
    "max_creative_id" to (creativeId ?: ""),
    "max_revenue" to revenue.toString(),
    "max_revenue_precision" to revenuePrecision,
    "max_network_placement" to (networkPlacement ?: ""),
    "max_dsp_name" to (dspName ?: ""),
)

/**
 * Flatten the MAX waterfall (per-network response info) into analytics string params.
 * Empty map when no waterfall is available.
 */
fun MaxAdWaterfallInfo?.toAnalyticsParams(): Map<String, String> {
    // A null waterfall gives an empty map, not a map of empty values.
    val wf = this ?: return emptyMap()
    // Entries are joined by "|" and their fields by ":", for example
    // "netA:loaded:120ms:bid|netB:failed(204):80ms".
    return mapOf(
        "max_waterfall_name" to (wf.name ?: ""),
        "max_waterfall_test_name" to (wf.testName ?: ""),
        "max_waterfall_latency_ms" to wf.latencyMillis.toString(),
        "max_waterfall" to wf.networkResponses.joinToString("|") { it.toCompactString() },
    )
}

private fun MaxNetworkResponseInfo.toCompactString(): String {
    // Each ":", "|" and space becomes "_", so a name like "Ad Net" gives "Ad_Net" and can't split
    // the encoded string.
    val name = sanitizedWaterfallToken(mediatedNetwork?.name ?: "")
    val state = when (adLoadState) {
        MaxNetworkResponseInfo.AdLoadState.AD_LOADED -> "loaded"
        MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD -> failedState(error)
        MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED -> "not_attempted"
        else -> "unknown"
    }
    // A negative latency is written as "-1", with no "ms" suffix.
    val latency = if (latencyMillis >= 0) "${latencyMillis}ms" else "-1"
    return buildList {
        add(name)
        add(state)
        add(latency)
        // The "bid" marker is added only for bidding responses, so entries have three or four
        // fields.
        if (isBidding) add("bid")
    }.joinToString(":")
}

/**
 * A nonzero mediated code is appended, e.g. code 204 with mediated 3 gives "failed(204/3)"; a
 * mediated 0 gives "failed(204)".
 */
private fun failedState(e: MaxError?): String {
    if (e == null) return "failed"
    val mediated = e.mediatedNetworkErrorCode
    return if (mediated != 0) {
        "failed(${e.code}/$mediated)"
    } else {
        "failed(${e.code})"
    }
}

private fun sanitizedWaterfallToken(value: String): String =
    value
        .replace(":", "_")
        .replace("|", "_")
        .replace(" ", "_")

/**
 * The cross-mediation creative size, from the loaded MAX ad.
 *
 * Uses [MaxAd.getSize] when both its width and height are positive; otherwise derives the size
 * from the ad format's adaptive size for the container [context], at that context's density.
 */
fun MaxAd.wildCreativeSize(context: Context): BannerDimensions {
    // The reported size is used only when both sides are positive; a size with a zero width or
    // height falls through.
    size?.let { s ->
        if (s.width > 0 && s.height > 0) {
            return BannerDimensions.ofDp(s.width.toDouble(), s.height.toDouble(), context.resources.displayMetrics.density)
        }
    }
    // Fallback is the format's adaptive size for this context, converted at the same display
    // density.
    val s = format.getAdaptiveSize(context)
    return BannerDimensions.ofDp(s.width.toDouble(), s.height.toDouble(), context.resources.displayMetrics.density)
}
