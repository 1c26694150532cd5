/*
 * Holds serializable APS ad settings; every field has a default, so decoding data that lacks a key
 * still yields a value.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Each ad slot id is nullable, so any format can stay unset, and every flag defaults to false.
 */
@Serializable
data class ApsConfig(
    val enabled: Boolean = false,
    val appKey: String = "",
    val bannerSlotUuid: String? = null,
    val leaderSlotUuid: String? = null,
    val interstitialSlotUuid: String? = null,
    val interstitialIsVideo: Boolean = false,
    val rewardedSlotUuid: String? = null,
    val testMode: Boolean = false,
    val loggingMode: Boolean = false,
    val useGeoLocation: Boolean = false
)
