/*
 * Declares callbacks for ad lifecycle events, covering display failure and success, close, click,
 * reward, caching, impression, and banner show and resize.
 */
package adsmanager.core.api

import adsmanager.core.mediation.WildAdInfo

interface IAdsDelegate {

    fun adDisplayFailed(error: AdError, adObject: AdOpportunityData)
    fun adDisplayed(adObject: AdOpportunityData)
    fun adClosed(adObject: AdOpportunityData)
    fun adClicked(adObject: AdOpportunityData)
    fun adRewarded(adObject: AdOpportunityData)

    /**
     * Suspending check made for a display attempt of the given type and placement, which returns
     * either an AdError or null.
     */
    suspend fun evaluateDisplayAttempt(adType: AdType, placement: String): AdError?

    /**
     * Notify on the caching of an ad.
     */
    fun adCached(wildAdInfo: WildAdInfo)
    fun adImpression(wildAdInfo: WildAdInfo, placement: String)

    /**
     * Notify on the successful display of a banner.
     */
    fun bannerAdShown(wildAdInfo: WildAdInfo, placement: String, adSize: BannerAdSize)
    /**
     * Reports the new BannerAdSize for a banner at the given placement.
     */
    fun bannerAdResized(wildAdInfo: WildAdInfo, placement: String, adSize: BannerAdSize)
}
