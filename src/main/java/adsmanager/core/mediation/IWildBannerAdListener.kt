/*
 * Callbacks a banner reports to once set through setListener; only onAdImpressionPaid has a
 * default, an empty body, so implementers may omit it.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdError

interface IWildBannerAdListener {
    fun onAdLoaded(adInfo: WildAdInfo)

    fun onAdLoadFailed(error: AdError)

    fun onAdDisplayed(adInfo: WildAdInfo, fromCache: Boolean)

    fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo)

    fun onAdImpressionPaid(adInfo: WildAdInfo) {}

    fun onAdClicked(adInfo: WildAdInfo)
}
