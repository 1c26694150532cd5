/*
 * Holds serializable ad-mediation settings whose fields are all nullable, so any key absent from
 * the input stays null. Callers read values through the WithFallback accessors, which replace null
 * with a fixed default.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import kotlinx.serialization.Serializable

@Serializable
data class WildMediationConfig(
    val shouldFailInit: Boolean? = null,
    val shouldDelayInit: Boolean? = null,
    val initDelayMs: Long? = null,
    val rewardedAdUnits: Map<String, WildAdUnitConfig>? = null,
    val interstitialAdUnits: Map<String, WildAdUnitConfig>? = null,
    val bannerAdUnits: Map<String, WildAdUnitConfig>? = null
) {
    companion object {
        /**
         * Every field is null here, so each accessor returns its fallback.
         */
        val DEFAULT = WildMediationConfig()
    }

    fun shouldFailInitWithFallback(): Boolean = shouldFailInit ?: false

    fun shouldDelayInitWithFallback(): Boolean = shouldDelayInit ?: false

    /**
     * 2000 is used only when initDelayMs is null; an explicit zero is kept.
     */
    fun initDelayMsWithFallback(): Long = initDelayMs ?: 2000L

    /**
     * Only null gets the one-entry default map. An explicitly empty map is returned unchanged.
     */
    fun rewardedAdUnitsWithFallback(): Map<String, WildAdUnitConfig> =
        rewardedAdUnits
            ?: mapOf("rewardedAdId" to WildAdUnitConfig("rewardedAdId", AdType.REWARDED))

    fun interstitialAdUnitsWithFallback(): Map<String, WildAdUnitConfig> =
        interstitialAdUnits
            ?: mapOf("interstitialAdId" to WildAdUnitConfig("interstitialAdId", AdType.INTERSTITIAL))

    fun bannerAdUnitsWithFallback(): Map<String, WildAdUnitConfig> =
        bannerAdUnits ?: mapOf("bannerAdId" to WildAdUnitConfig("bannerAdId", AdType.BANNER))
}
