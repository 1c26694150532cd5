/*
 * Holds a banner offset in both dp and pixels.
 */
package adsmanager.core.api

data class BannerOffset(
    val x: Double,      // dp
    val y: Double,      // dp
    val xPx: Int,       // pixels
    val yPx: Int        // pixels
) {
    companion object {
        /**
         * Dp is pixels divided by density; for example, 300 px at density 2.0 gives 150.0 dp.
         */
        fun ofPx(xPx: Int, yPx: Int, density: Float) = BannerOffset(
            xPx / density.toDouble(),
            yPx / density.toDouble(),
            xPx,
            yPx
        )

        val ZERO = BannerOffset(0.0, 0.0, 0, 0)
    }
}
