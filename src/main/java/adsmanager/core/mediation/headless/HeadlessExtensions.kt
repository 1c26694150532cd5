/*
 * Builds mock ad data for the headless test mediation: random test ad IDs, and a HEADLESS-tagged
 * WildAdInfo whose network and revenue come from the config's fallback accessors and are repeated
 * as strings in its internal params.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.api.AdNetwork
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.WildAdInfo
import java.util.UUID

// Ad ID generation
fun generateMockAdId(): String = "test-ad-${UUID.randomUUID()}"

// Create WildAdInfo extension
internal fun WildAdUnitConfig.getWildAdInfo(): WildAdInfo {
    // The fallback network name is passed twice: once as raw text and once parsed by
    // AdNetwork.fromString.
    return WildAdInfo(
        MediationId.HEADLESS,
        networkNameWithFallback(),
        AdNetwork.fromString(networkNameWithFallback()),
        revenueWithFallback(),
        "test",
        adUnitId,
        getInternalParams(),
        adType,
        "0"
    )
}

internal fun WildAdUnitConfig.getInternalParams(): Map<String, String> {
    // All values are stringified, so revenue and the playable flag arrive as text.
    return mapOf(
        "test_ad_unit_id" to adUnitId,
        "test_network" to networkNameWithFallback(),
        "test_revenue" to revenueWithFallback().toString(),
        "test_isPlayable" to isPlayableWithFallback().toString(),
        "test_ad_type" to adType.stringValue
    )
}
