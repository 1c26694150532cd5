/*
 * Serializable memory settings: an enabled flag plus minimum-memory thresholds for SDK init and
 * each ad format.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * When decoding, only enabled is required; any omitted threshold defaults to 0.
 */
@Serializable
data class MemoryConfig(
    val enabled: Boolean,
    val minimumMemoryToInitSdk: Int = 0,
    val minimumMemoryToShowInterstitial: Int = 0,
    val minimumMemoryToShowRewarded: Int = 0,
    val minimumMemoryToShowBanner: Int = 0,
)
