/*
 * Lists automatic banner placements that kotlinx.serialization can encode by enum name.
 */
package adsmanager.core.api

import kotlinx.serialization.Serializable

@Serializable
enum class BannerAutoPosition {
    LEFT_RIGHT, TOP_BOTTOM, TOP, BOTTOM, LEFT, RIGHT
}
