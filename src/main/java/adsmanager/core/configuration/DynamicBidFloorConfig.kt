/*
 * Serializable bid-floor settings defaulting to gain 1.5, decay 0.9 and maxRetries 7.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class DynamicBidFloorConfig(
    val gain: Double = 1.5,
    val decay: Double = 0.9,
    val maxRetries: Int = 7
)
