/*
 * Describes one ad from mediation: network, unit, revenue, type and optional waterfall and
 * bid-floor data. Every field has a default, so a partial record can be built.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.configuration.MediationId

data class WildAdInfo(
    val mediationId: MediationId = MediationId.HEADLESS,
    val adNetworkName: String = "",
    val adNetwork: AdNetwork = AdNetwork.UNKNOWN,
    val revenue: Double = 0.0,
    val precision: String = "",
    val adUnitId: String = "",
    val internalParams: Map<String, String> = emptyMap(),
    val adType: AdType = AdType.INTERSTITIAL,
    val creativeId: String = "",
    val waterfallParams: Map<String, String> = emptyMap(),
    val bidFloor: Double? = null,
    val ecpmBase: Double? = null,
    val bidFloorHistory: List<Double>? = null,
    val servedAdType: AdType? = null,
) {
    /**
     * Scales revenue by 1000, so revenue 0.002 gives an ecpm of 2.0.
     */
    val ecpm: Double get() = revenue * 1000
    /**
     * Uses servedAdType when it is set and otherwise falls back to the requested adType.
     */
    val reportedAdType: AdType get() = servedAdType ?: adType
}
