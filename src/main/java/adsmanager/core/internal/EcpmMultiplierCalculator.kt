/*
 * Multiplies the two ad factors together and applies the result to an ad's revenue.
 * onConfigurationChanged swaps in the multiplier config, and setCreativeIds grows the set of
 * boosted creative ids. Each lookup reads both volatile fields without locking. ecpmMultiplier,
 * getEffectiveScore and multipliersFor all build on the two single-factor lookups.
 */
package adsmanager.core.internal

import adsmanager.core.analytics.AdScoreMultipliers
import adsmanager.core.api.AdNetwork
import adsmanager.core.configuration.EcpmMultiplierConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.WildAdInfo

/**
 * Computes `revenue × creativeMultiplier × adNetworkMultiplier` and the individual multipliers
 * from the current [EcpmMultiplierConfig]. Without a config every multiplier is 1.0.
 */
internal class EcpmMultiplierCalculator : IEcpmMultiplierCalculator {

    @Volatile private var config: EcpmMultiplierConfig? = null
    @Volatile private var boostedCreativeIds: Set<String> = emptySet()
    private val creativeIdsLock = Any()

    override fun setCreativeIds(ids: List<String>) {
        // Blank ids are dropped, so an empty or all-blank list leaves the set unchanged.
        val cleaned = ids.filter { it.isNotBlank() }
        if (cleaned.isEmpty()) return
        // The lock makes the read-union-write atomic so concurrent callers lose no ids. The set
        // only grows, and duplicates collapse.
        synchronized(creativeIdsLock) { boostedCreativeIds = boostedCreativeIds + cleaned }
    }

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        this.config = newConfig.ecpmMultiplierConfig
    }

    override fun creativeMultiplier(info: WildAdInfo?): Double {
        val c = config ?: return 1.0
        return c.creativeMultiplierFor(info?.creativeId, boostedCreativeIds)
    }

    override fun adNetworkMultiplier(info: WildAdInfo?): Double {
        val c = config ?: return 1.0
        // A null info and a null network both map to AdNetwork.UNKNOWN, so the config's entry for
        // that key applies.
        val network = info?.adNetwork ?: AdNetwork.UNKNOWN
        return c.multiplierFor(network)
    }

    override fun ecpmMultiplier(info: WildAdInfo?): Double =
        creativeMultiplier(info) * adNetworkMultiplier(info)

    /** Revenue × ecpmMultiplier. */
    override fun getEffectiveScore(info: WildAdInfo?): Double =
        (info?.revenue ?: 0.0) * ecpmMultiplier(info)

    override fun multipliersFor(info: WildAdInfo?): AdScoreMultipliers {
        val creative = creativeMultiplier(info)
        // Each factor is computed once and the product is built from the same two values, e.g. 1.2
        // and 0.5 give 0.6.
        val adNetwork = adNetworkMultiplier(info)
        return AdScoreMultipliers(creative, adNetwork, creative * adNetwork)
    }
}
