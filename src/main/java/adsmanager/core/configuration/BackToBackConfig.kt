/*
 * Holds serializable settings for back-to-back ads: an on/off flag, ad count, skip and force-close
 * timings, fixed or percentage swap thresholds, and blocked ad network names.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdNetwork
import kotlinx.serialization.Serializable

/**
 * Only enabled lacks a default, so it is the only field decoded input must supply.
 */
@Serializable
data class BackToBackConfig(
    val enabled: Boolean,
    val thresholdType: SwapThresholdType = SwapThresholdType.PERCENTAGE,
    val adsAmount: Int = 2,
    val secondsToSkip: Int = 5,
    val forceCloseDelaySeconds: Int = 35,
    val fixedThresholdValue: Double = 0.01,
    val percentageThresholdValue: Double = 0.15,
    val blockedAdNetworkNames: List<String> = emptyList(),
) {

    /**
     * Maps each stored name through AdNetwork.fromString, keeping order and duplicates; no names
     * gives an empty list.
     */
    fun blockedAdNetworks(): List<AdNetwork> =
        blockedAdNetworkNames.map { AdNetwork.fromString(it) }

}
