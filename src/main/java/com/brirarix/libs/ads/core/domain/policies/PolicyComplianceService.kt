/*
 * Asks every repository policy of the matching kind for a verdict and returns the first rejection,
 * or a new success when none rejects. shouldShowAd consults ShowAdPolicy implementations and
 * adsEnabled consults AdsEnablePolicy ones, so each method skips policies of the other kind. Both
 * log the outcome before returning.
 */
package com.brirarix.libs.ads.core.domain.policies

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

class PolicyComplianceService(private val adPoliciesRepository: AdPoliciesRepository) {
    private val log = Logger(this, LoggingPackage.POLICIES)

    fun shouldShowAd(
        adType: AdType, adsConfig: AdsConfig, isFallbackWaterfall: Boolean,
        isRTBProvider: Boolean
    ): ShowAdPolicyResult {
        // The list map is eager, so every policy runs even after a rejection; with results
        // [success, rejectA, rejectB] the method returns rejectA.
        val result = adPoliciesRepository.policies()
            .filterIsInstance<ShowAdPolicy>()
            .map {
                it.shouldShowAd(adType, adsConfig, isFallbackWaterfall, isRTBProvider)
            }
            .firstOrNull { it is ShowAdPolicyReject }

        // The logged result is the rejection's text, or "success" when no policy rejected.
        log.debug("shouldShowAd policy result",
            mapOf(
                "type" to LogType.POLICY,
                "adType" to adType,
                "isFallback" to isFallbackWaterfall,
                "isRtb" to isRTBProvider,
                "result" to { result?.toString() ?: "success" }()
            )
        )

        // An empty policy list, or one where every result is a success, yields a fresh
        // ShowAdPolicySuccess.
        return result ?: ShowAdPolicySuccess()
    }

    fun adsEnabled(adType: AdType, adsConfig: AdsConfig): ShowAdPolicyResult {
        // Uses the same first-rejection-in-repository-order rule as shouldShowAd.
        val result = adPoliciesRepository.policies()
            .filterIsInstance<AdsEnablePolicy>()
            .map {
                it.adsEnabled(adType, adsConfig)
            }
            .firstOrNull { it is ShowAdPolicyReject }

        log.debug("adsEnabled policy result",
            mapOf(
                "type" to LogType.POLICY,
                "adType" to adType,
                "result" to { result?.toString() ?: "success" }()
            )
        )

        return result ?: ShowAdPolicySuccess()
    }
}
