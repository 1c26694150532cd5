/*
 * Names the four screen edges a banner can be placed against.
 */
package adsmanager.core.api

enum class BannerPosition {
    TOP, BOTTOM, RIGHT, LEFT
}
