/*
 * Resolves an automatic banner placement request into a concrete banner side. Fixed choices map
 * straight through, while the two paired choices read the default display's current rotation to
 * pick one side of the pair.
 */
package adsmanager.core.utils

import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerPosition
import android.app.Activity
import android.view.Surface

internal class BannerPositioner {
    companion object {
        fun isSide(position: BannerPosition): Boolean {
            return position == BannerPosition.LEFT || position == BannerPosition.RIGHT
        }

        fun getBannerPosition(context: Activity, autoPosition: BannerAutoPosition): BannerPosition {
            return when (autoPosition) {
                BannerAutoPosition.TOP_BOTTOM -> {
                    val rotation = context.windowManager.defaultDisplay.rotation
                    // Only an upside-down device (ROTATION_180) moves the banner to the top; 0, 90
                    // and 270 keep it at the bottom.
                    if (rotation == Surface.ROTATION_180) BannerPosition.TOP
                    else BannerPosition.BOTTOM
                }
                BannerAutoPosition.LEFT_RIGHT -> {
                    val rotation = context.windowManager.defaultDisplay.rotation
                    // Only ROTATION_270 picks left; 0, 90 and 180 pick right.
                    if (rotation == Surface.ROTATION_270) BannerPosition.LEFT
                    else BannerPosition.RIGHT
                }
                BannerAutoPosition.TOP -> BannerPosition.TOP
                BannerAutoPosition.BOTTOM -> BannerPosition.BOTTOM
                BannerAutoPosition.LEFT -> BannerPosition.LEFT
                BannerAutoPosition.RIGHT -> BannerPosition.RIGHT
            }
        }
    }
}
