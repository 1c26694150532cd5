package adsmanager.core.internal

import adsmanager.core.api.AdType

/** Top-level dev-mode envelope around the per-adType state. */
data class BidFloorDebugSnapshot(
    val region:             String?,
    val globalLastImpressionEcpm: Double,
    val perAdType:          Map<AdType, BidFloorAdTypeDebug>,
)
