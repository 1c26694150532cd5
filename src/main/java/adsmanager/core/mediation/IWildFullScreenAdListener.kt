/*
 * Callbacks a full-screen ad reports to through setListener for loading, display, closing, reward
 * and clicks; only onAdImpressionPaid defaults to an empty body.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdError

interface IWildFullScreenAdListener {
    fun onAdLoaded(adInfo: WildAdInfo)

    fun onAdDisplayed(adInfo: WildAdInfo, fromCache: Boolean)

    fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo)

    fun onAdClosed(adInfo: WildAdInfo)

    fun onAdRewarded(adInfo: WildAdInfo)

    fun onAdImpressionPaid(adInfo: WildAdInfo) {}

    fun onAdClicked(adInfo: WildAdInfo)
}
