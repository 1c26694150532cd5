/*
 * Decides for each ad request whether the ad type may be shown. It rejects only when the provider
 * reports a paying user and the configuration disables that type for paying users; otherwise it
 * always succeeds. A rejection carries the display-failed reason that matches the ad type. The
 * waterfall and RTB flags play no part in the answer.
 */
package com.eldatec.libs.wildlifeads.core

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicy
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyResult
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicySuccess
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider

/**
 * Paying users see an ad type only where the configuration's status for paying users allows it.
 */
class PayingUserPolicy(private val userTypeProvider: UserTypeProvider) : ShowAdPolicy {
    override fun shouldShowAd(
        adType: AdType,
        adsConfig: AdsConfig,
        isFallbackWaterfall: Boolean,
        isRTBProvider: Boolean
    ): ShowAdPolicyResult =
        if (userTypeProvider.get() == UserType.PAYING_USER_USER_TYPE && adsConfig.adTypeDisabledForPayingUsers(adType)) {
            ShowAdPolicyReject(
                when (adType) {
                    AdType.INTERSTITIAL -> DisplayFailedReason.REGULAR_INTERSTITIAL_TO_PAYING_USER
                    AdType.REWARDED_VIDEO -> DisplayFailedReason.REGULAR_VIDEO_TO_PAYING_USER
                    AdType.BANNER -> DisplayFailedReason.BANNER_TO_PAYING_USER_DISABLED
                }
            )
        } else {
            ShowAdPolicySuccess()
        }
}
