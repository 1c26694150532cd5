package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition
import kotlinx.serialization.Serializable

/**
 * A nullable mirror of [BannerPlacementConfig].
 *
 * Every field defaults to null, so only the fields explicitly provided in the JSON are non-null.
 *
 * At merge time via [toConfig], each non-null field overrides the corresponding global
 * configuration value, and null fields fall back to the global configuration.
 */
@Serializable
data class NullableBannerPlacementConfig(
    val enabled: Boolean? = null,
    val enableAutomaticDisplay: Boolean? = null,
    val automaticPosition: BannerAutoPosition? = null,
    val enabledOnFirstSession: Boolean? = null,
    val enabledForPayingUser: Boolean? = null,
    val avoidTappableInsets: Boolean? = null,
    val sideBannerEdgeGap: Double? = null,
) {
    /**
     * Merges this nullable config with a global [BannerPlacementConfig].
     *
     * Non-null fields override the corresponding global values; null fields use the global values.
     */
    fun toConfig(globalBannerPlacementConfig: BannerPlacementConfig): BannerPlacementConfig =
        BannerPlacementConfig(
            enabled = enabled ?: globalBannerPlacementConfig.enabled,
            enableAutomaticDisplay = enableAutomaticDisplay ?: globalBannerPlacementConfig.enableAutomaticDisplay,
            automaticPosition = automaticPosition ?: globalBannerPlacementConfig.automaticPosition,
            enabledOnFirstSession = enabledOnFirstSession ?: globalBannerPlacementConfig.enabledOnFirstSession,
            enabledForPayingUser = enabledForPayingUser ?: globalBannerPlacementConfig.enabledForPayingUser,
            avoidTappableInsets = avoidTappableInsets ?: globalBannerPlacementConfig.avoidTappableInsets,
            sideBannerEdgeGap = sideBannerEdgeGap ?: globalBannerPlacementConfig.sideBannerEdgeGap,
            adaptiveBanner = globalBannerPlacementConfig.adaptiveBanner,
        )
}
