/*
 * Holds one banner size in both dp and pixels and builds it from either unit using a screen
 * density.
 */
package adsmanager.core.api

import kotlin.math.roundToInt

data class BannerDimensions(
    val width: Double,        // dp
    val height: Double,       // dp
    val widthPx: Int,         // pixels
    val heightPx: Int         // pixels
) {
    companion object {
        /**
         * Pixels are dp times density, rounded to the nearest whole number; for example, 320 dp at
         * density 2.75 gives 880 px.
         */
        fun ofDp(width: Double, height: Double, density: Float) = BannerDimensions(
            width,
            height,
            (width * density).roundToInt(),
            (height * density).roundToInt()
        )

        /**
         * A density of zero or below yields 0.0 dp rather than a division result, while the pixel
         * fields keep the given values.
         */
        fun ofPx(width: Int, height: Int, density: Float) = BannerDimensions(
            if (density > 0f) width.toDouble() / density else 0.0,
            if (density > 0f) height.toDouble() / density else 0.0,
            width,
            height
        )

        val ZERO = BannerDimensions(0.0, 0.0, 0, 0)
    }
}
