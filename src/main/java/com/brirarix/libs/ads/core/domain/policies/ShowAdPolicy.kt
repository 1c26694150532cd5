/*
 * Declares a policy that decides whether one ad may show, given its type, configuration, fallback
 * flag and real-time-bidding flag.
 */
package com.brirarix.libs.ads.core.domain.policies

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig

interface ShowAdPolicy : AdPolicy {
  fun shouldShowAd(
    adType: AdType,
    adsConfig: AdsConfig,
    isFallbackWaterfall: Boolean,
    isRTBProvider: Boolean
  ): ShowAdPolicyResult
}
