package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition

/**
 * Interface for banner placement configuration.
 *
 * Aggregates the per-placement concerns:
 *  - Eligibility (enabled / enabledForPayingUser / enabledOnFirstSession)
 *  - Default side (automaticPosition) + edge gap (sideBannerEdgeGap)
 *  - Automatic display (enableAutomaticDisplay)
 *  - System tappable-insets avoidance (avoidTappableInsets)
 */
interface IBannerPlacementConfig {
    val enabled: Boolean
    val enabledForPayingUser: Boolean
    val enabledOnFirstSession: Boolean
    val automaticPosition: BannerAutoPosition
    val enableAutomaticDisplay: Boolean
    val sideBannerEdgeGap: Double
    val avoidTappableInsets: Boolean
}
