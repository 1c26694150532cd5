/*
 * Converts a WildAdUnitConfig into the WildAdInfo and parameter map that WildBannerAd reports,
 * using the config's fallback getters plus a fixed creative id and precision.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.api.AdNetwork
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.WildAdInfo

fun WildAdUnitConfig.getWildAdInfo() = WildAdInfo(
    mediationId = MediationId.HEADLESS,
    adNetworkName = networkNameWithFallback(),
    adNetwork = AdNetwork.fromString(networkNameWithFallback()),
    revenue = revenueWithFallback(),
    creativeId = "test",
    adUnitId = adUnitId,
    internalParams = getInternalParams(),
    adType = adType,
    precision = "0"
)

/**
 * Every value is stored as a string, so revenue and the playable flag go through toString.
 */
fun WildAdUnitConfig.getInternalParams(): Map<String, String> = mapOf(
    "test_ad_unit_id" to adUnitId,
    "test_network" to networkNameWithFallback(),
    "test_revenue" to revenueWithFallback().toString(),
    "test_isPlayable" to isPlayableWithFallback().toString(),
    "test_ad_type" to adType.stringValue,
)
