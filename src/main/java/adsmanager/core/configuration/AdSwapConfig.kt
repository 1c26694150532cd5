/*
 * Serializable ad-swap settings: an enabled flag, a threshold type with fixed and percentage
 * values, and blocked network names.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdNetwork
import kotlinx.serialization.Serializable

@Serializable
data class AdSwapConfig(
    val enabled: Boolean,
    val thresholdType: SwapThresholdType = SwapThresholdType.PERCENTAGE,
    val fixedThresholdValue: Double = 0.01,
    val percentageThresholdValue: Double = 0.15,
    val blockedAdNetworkNames: List<String> = emptyList()
) {
    /**
     * Maps each stored name through AdNetwork.fromString on every call, keeping list order.
     */
    fun blockedAdNetworks(): List<AdNetwork> = blockedAdNetworkNames.map { AdNetwork.fromString(it) }
}
