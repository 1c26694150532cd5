package adsmanager.core.internal

import adsmanager.core.api.AdType

/** Keeps the last shown and cached eCPMs for the next session's floor. */
interface LastSessionEcpmStore {
    fun loadShown(adType: AdType): Double?
    fun loadCached(adType: AdType): Double?
    fun saveShown(adType: AdType, ecpm: Double)
    fun saveCached(adType: AdType, ecpm: Double)
    fun loadShownAnyType(): Double?
    fun saveShownAnyType(ecpm: Double)
}
