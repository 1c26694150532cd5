/*
 * Enumerates the named banner size classes used by the ads API.
 */
package adsmanager.core.api

enum class BannerSize {
    BANNER, LARGE, MEDIUM_RECTANGLE, SMART
}
