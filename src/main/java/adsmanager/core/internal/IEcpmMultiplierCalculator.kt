package adsmanager.core.internal

import adsmanager.core.analytics.AdScoreMultipliers
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.mediation.WildAdInfo

interface IEcpmMultiplierCalculator : IConfigObserver {
    fun setCreativeIds(ids: List<String>)
    fun creativeMultiplier(info: WildAdInfo?): Double
    fun adNetworkMultiplier(info: WildAdInfo?): Double
    fun ecpmMultiplier(info: WildAdInfo?): Double
    fun getEffectiveScore(info: WildAdInfo?): Double
    fun multipliersFor(info: WildAdInfo?): AdScoreMultipliers
}
