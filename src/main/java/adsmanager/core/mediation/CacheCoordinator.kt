package adsmanager.core.mediation

import adsmanager.core.internal.LoadTrigger

/**
 * The cache-scheduling strategy for ad unit loads.
 */
interface CacheCoordinator {

    /** Called when an ad unit is registered with the coordinator. */
    fun onUnitRegistered(ad: IWildFullScreenAd)

    /** Called for every load trigger event. */
    fun onTrigger(trigger: LoadTrigger)

    /** Called after a show of [adUnitId] finishes. */
    fun onAdShowFinished(adUnitId: String, trigger: LoadTrigger)

    /** An explicit load request for [adUnitId]; the coordinator decides when it runs. */
    suspend fun requestUnit(adUnitId: String, trigger: LoadTrigger)

    /** Stops scheduling. */
    fun onStop()

    /** Per-unit load state snapshots for diagnostics; empty by default. */
    fun snapshots(): List<AdUnitLoadStateSnapshot> = emptyList()
}
