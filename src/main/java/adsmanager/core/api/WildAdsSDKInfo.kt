package adsmanager.core.api

/**
 * Version information for the SDK
 */
object WildAdsSDKInfo {
    /**
     * The current version of the Wild Ads SDK
     */
    const val VERSION = "1.15.1-rc.1"
}
