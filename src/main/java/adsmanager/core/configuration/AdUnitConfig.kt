package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Serializable ad unit settings; when decoded input omits a flag, kotlinx.serialization uses its
 * default here.
 */
@Serializable
data class AdUnitConfig(
    val adUnitId: String,
    val isEnabled: Boolean = true,
    val isEnabledWithBidFloor: Boolean = true,
    val disableMaxAutoRetries: Boolean = false,
    val disableMaxB2bLoad: Boolean = false
)
