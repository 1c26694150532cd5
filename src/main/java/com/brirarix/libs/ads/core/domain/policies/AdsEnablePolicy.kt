/*
 * Declares a policy that decides whether an ad type is enabled under the given configuration.
 */
package com.brirarix.libs.ads.core.domain.policies

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig

interface AdsEnablePolicy : AdPolicy {
  fun adsEnabled(adType: AdType, adsConfig: AdsConfig): ShowAdPolicyResult
}
