/*
 * Holds the fields of one ad view event and flattens them into a string map, always writing nine
 * required keys and adding the three optional ones only when non-null.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdType

/**
 * Parameters for ad view analytics events.
 */
data class AdsViewParams(
    val placement: String,
    val placementAdType: AdType,
    val providerName: String,
    val adUnit: String,
    val revenue: Double,
    val mediation: String,
    val opportunityId: String,
    val adType: AdType,
    val creativeId: String,
    val ecpmBase: String? = null,
    val bidFloor: String? = null,
    val bidFloorHistory: List<Double>? = null,
    val customParams: Map<String, String> = emptyMap()
) {
    val dictionary: Map<String, String> get() {
        // Revenue is rendered with Double.toString, so 0.5 becomes "0.5" and a tiny value such as
        // 0.0001 becomes "1.0E-4".
        val result = mutableMapOf(
            "placement" to placement,
            "placement_ad_type" to placementAdType.stringValue,
            "provider" to providerName,
            "revenue" to revenue.toString(),
            "mediation" to mediation,
            "type" to adType.stringValue,
            "opportunity_id" to opportunityId,
            "provider_placement_id" to adUnit,
            "creative_id" to creativeId
        )
        ecpmBase?.let { result["ecpm_base"] = it }
        bidFloor?.let { result["bid_floor"] = it }
        bidFloorHistory?.let { result["bid_floor_history"] = formatDoubleList(it) }
        return result
    }

    /**
     * Joins without spaces using each Double's toString, so listOf(1.0, 2.5) becomes "[1.0,2.5]"
     * and an empty list gives "[]".
     */
    private fun formatDoubleList(list: List<Double>): String {
        return list.joinToString(prefix = "[", postfix = "]", separator = ",")
    }
}
