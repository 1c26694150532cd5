/*
 * Pairs portrait and landscape banner placements, and all() applies one placement to both.
 */
package adsmanager.core.api

data class BannerPositions(
    val portrait: BannerAutoPosition,
    val landscape: BannerAutoPosition
) {
    companion object {
        fun all(position: BannerAutoPosition) = BannerPositions(position, position)
    }
}
