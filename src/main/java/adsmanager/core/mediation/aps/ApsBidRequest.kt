package adsmanager.core.mediation.aps

import adsmanager.core.api.AdType

/**
 * One bid request to APS.
 */
data class ApsBidRequest(
    val adType: AdType,
    val slotUuid: String,
    val width: Int,
    val height: Int,
    val isVideo: Boolean,
    val network: ApsNetwork,
)
