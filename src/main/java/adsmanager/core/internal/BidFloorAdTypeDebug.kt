package adsmanager.core.internal

/**
 * Per-`AdType` snapshot of the bid floor state, exposed for on-device
 * Developer Mode visualization.
 */
data class BidFloorAdTypeDebug(
    val enabled:                   Boolean,
    val overridden:                Boolean,
    val baseEcpmCalculation:       String,
    val algorithm:                 String,
    val previousSessionFallback:   String,
    val previousSessionMultiplier: Double,
    val staticFallbackEnabled:     Boolean,
    val lastImpressionEcpm:        Double,
    val impressionCount:           Int,
    // Mean eCPM over `impressionCount` samples.
    val meanImpressionEcpm:        Double,
    val lastCachedEcpm:            Double,
    val cachedCount:               Int,
    // Mean eCPM over `cachedCount` samples.
    val meanCachedEcpm:            Double,
    val previousSessionShownEcpm:  Double,
    val previousSessionCachedEcpm: Double,
    // The base eCPM the algorithm multiplies against on the next request.
    val resolvedBaseEcpm:          Double,
)
