/*
 * Holds shared ad analytics fields and flattens them into a string map, adding optional keys only
 * when their values are present.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdType

/**
 * Common parameters for ad analytics events.
 */
data class AdsCommonParams(
    val mediation: String,
    val type: AdType,
    val adUnit: String?,
    val provider: String?,
    val bidFloor: Double?,
    val bidFloorParams: BidFloorParams?
) {
    val dictionary: Map<String, String> get() {
        val result = mutableMapOf(
            "mediation" to mediation,
            "type" to type.stringValue
        )
        bidFloor?.let { result["bid_floor"] = it.toString() }
        // An empty provider is skipped as well as a null one, unlike the other optional fields.
        if (!provider.isNullOrEmpty()) {
            result["provider"] = provider
        }
        adUnit?.let { result["provider_placement_id"] = it }
        bidFloorParams?.let {
            result.putAll(it.analyticsParams())
        }
        return result
    }
}
