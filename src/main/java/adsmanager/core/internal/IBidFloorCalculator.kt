package adsmanager.core.internal

import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.configuration.IConfigObserver

/**
 * Contract for the Adaptive Bid Floor bounded context.
 *
 * Extends [IConfigObserver] so it is notified of configuration changes.
 */
interface IBidFloorCalculator : IConfigObserver {

    /** Current [BidFloorParams] for [adType]. */
    fun getParams(adType: AdType): BidFloorParams

    /** Remember the latest eCPM from impressions for [adType]. */
    fun recordLatestECPMImpression(adType: AdType, ecpm: Double)

    /** Remember the latest eCPM from CACHED loads for [adType]. */
    fun recordLatestECPMCached(adType: AdType, ecpm: Double)

    /** The running debug snapshot. */
    fun getDebugSnapshot(): BidFloorDebugSnapshot

    /**
     * Resolve the bid-floor index for a request.
     * @return Pair(floor eCPM, index used), or null when bid floor does not apply.
     */
    fun calculateBidFloor(adType: AdType, numRetry: Int): Pair<Double, Double>?

    /** Called when the load [strategy] has been resolved. */
    fun onLoadStrategyResolved(strategy: CacheStrategy)
}
