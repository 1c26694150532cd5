package adsmanager.core.internal

import adsmanager.core.api.AdType

/**
 * In-process store: holds the last shown / cached eCPM for the lifetime of this store
 * instance (nothing persists).
 */
class InMemoryLastSessionEcpmStore : LastSessionEcpmStore {
    private val shown = LinkedHashMap<AdType, Double>()
    private val cached = LinkedHashMap<AdType, Double>()
    /**
     * Saving per type never touches this value, so it changes only through saveShownAnyType.
     */
    private var shownAnyType: Double? = null
    /**
     * Null means nothing was saved for that type in this instance.
     */
    override fun loadShown(adType: AdType): Double? = shown[adType]
    override fun loadCached(adType: AdType): Double? = cached[adType]
    override fun saveShown(adType: AdType, ecpm: Double) { shown[adType] = ecpm }
    override fun saveCached(adType: AdType, ecpm: Double) { cached[adType] = ecpm }
    override fun loadShownAnyType(): Double? = shownAnyType
    override fun saveShownAnyType(ecpm: Double) { shownAnyType = ecpm }
}
