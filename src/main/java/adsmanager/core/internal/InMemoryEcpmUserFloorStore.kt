package adsmanager.core.internal

import adsmanager.core.api.AdType

/**
 * In-process, per-AdType eCPM user-floor history store (nothing persists).
 * Keyed by AdType — there is no adUnitId.
 */
class InMemoryEcpmUserFloorStore : EcpmUserFloorStore {
    private val map = LinkedHashMap<AdType, List<Double>>()
    override fun load(adType: AdType): List<Double> = map[adType] ?: emptyList()
    /**
     * Stores the caller's list reference. A later save replaces that type's whole history.
     */
    override fun save(adType: AdType, history: List<Double>) { map[adType] = history }
}
