package adsmanager.core.internal

import adsmanager.core.api.AdType

/** Keeps the eCPM history of each ad type for the user floor. */
interface EcpmUserFloorStore {
    fun load(adType: AdType): List<Double>
    fun save(adType: AdType, history: List<Double>)
}
