/*
 * Holds the bid floor settings as one serializable value; every field except enabled has a
 * default, so enabled is the only key that decoded input must contain.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * By default kotlinx serialization omits fields that still equal their defaults when encoding,
 * unless the format enables encodeDefaults.
 */
@Serializable
data class BidFloorConfig(
    val enabled: Boolean,
    val baseEcpmCalculation: BaseEcpmCalculation = BaseEcpmCalculation.AUTO,
    val algorithm: BidFloorAlgorithm = BidFloorAlgorithm.DYNAMIC,
    val dynamicBidFloorConfig: DynamicBidFloorConfig = DynamicBidFloorConfig(),
    val corridorsBidFloorConfig: CorridorsBidFloorConfig = CorridorsBidFloorConfig(),
    val allowZeroBidFloor: Boolean = true,
    val ecpmUserFloorConfig: EcpmUserFloorConfig = EcpmUserFloorConfig(),
    val preserveBidFloorOnConnectionError: Boolean = false,
    val defaultBaseEcpmConfig: DefaultBaseEcpmConfig = DefaultBaseEcpmConfig()
)
