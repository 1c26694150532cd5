package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition
import kotlinx.serialization.Serializable

/**
 * Default placement and automatic-display behavior for banner ads.
 *
 * @property enabled Whether banner placement is enabled. @default true
 * @property enableAutomaticDisplay Whether automatic side banner display is enabled. @default false
 * @property automaticPosition Which screen edges receive automatic banners. @default LEFT_RIGHT
 * @property enabledOnFirstSession If false, suppress automatic banners during the user's first session. @default true
 * @property enabledForPayingUser If false, skip automatic banners for paying users. @default false
 * @property avoidTappableInsets If true, keep automatic banners out of tappable inset regions. @default true
 * @property sideBannerEdgeGap Gap applied to side banners at the screen edge. @default 2.0
 * @property adaptiveBanner Whether banners use adaptive sizing. @default true
 */
@Serializable
data class BannerPlacementConfig(
    override val enabled: Boolean = true,
    override val enableAutomaticDisplay: Boolean = false,
    override val automaticPosition: BannerAutoPosition = BannerAutoPosition.LEFT_RIGHT,
    override val enabledOnFirstSession: Boolean = true,
    override val enabledForPayingUser: Boolean = false,
    override val avoidTappableInsets: Boolean = true,
    override val sideBannerEdgeGap: Double = 2.0,
    val adaptiveBanner: Boolean = true,
) : IBannerPlacementConfig
