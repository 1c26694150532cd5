/*
 * Runs two ad policies, PayingUserPolicy and AdsDisabledPolicy, through PolicyComplianceService
 * against an in-memory session. The session's answers come from three mutable fields, so each test
 * changes a field or the config and then reads the result. reason returns the DisplayFailedReason
 * of a ShowAdPolicyReject, or null for any other result. config() starts from the disabled config,
 * turns ads and both media types on and gives interstitials a one-minute minimum gap and a limit
 * of two per session, so one change at a time shows which rule rejects.
 */
package com.brirarix.libs.ads.core.domain.policies

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.session.LastViewRequest
import com.brirarix.libs.ads.core.domain.session.SessionInfo
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.session.ShownInformation
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.infrastructure.device.time.MonotonicTimer
import com.brirarix.libs.ads.core.infrastructure.policies.AdsDisabledPolicy
import com.eldatec.libs.wildlifeads.core.PayingUserPolicy

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoliciesTest {
    /**
     * Read on every get() and by the paying-user lambda, so changing it changes the next decision.
     */
    private var userType = UserType.NON_PAYING_USER_USER_TYPE
    private var freshInstall = false
    /**
     * The interstitial show record that the session reports; the tests replace it to reach the
     * interval and per-session limits.
     */
    private var shows = ShownInformation(AdType.INTERSTITIAL, 0, 0L)

    private val session = object : SessionService {
        // A new SessionInfo is built on each call from the three fields, so a policy always sees
        // their current values.
        override fun get() = SessionInfo("fiu", "2026-01-01", 3, freshInstall, "s", 4, userType,
            mapOf(AdType.INTERSTITIAL to shows), mapOf(AdType.INTERSTITIAL to LastViewRequest(AdType.INTERSTITIAL, 0L)), null)
        // The write methods do nothing, so checking a show never changes what the next check sees.
        override fun saveShowForAdType(adType: AdType) {}
        override fun updateLastViewRequestForAdType(adType: AdType, timeStamp: Long) {}
        override fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) {}
        override fun updateCustomUserId(customUserId: String?) {}
    }

    private val service = PolicyComplianceService(
        AdPoliciesRepository(listOf(PayingUserPolicy { userType }, AdsDisabledPolicy(session, MonotonicTimer)))
    )

    /**
     * Both parameters default to ACTIVE, so a call with no arguments gives a config that lets both
     * ad types through.
     */
    private fun config(interstitial: AdsStatus = AdsStatus.ACTIVE, firstSession: AdsStatus = AdsStatus.ACTIVE): AdsConfig {
        val disabled = AdsConfig.disabledConfig()
        val media = disabled.mediaTypes
        return disabled.copy(
            adsEnabled = true,
            mediaTypes = media.copy(
                rewardedVideo = media.rewardedVideo.copy(status = AdsStatus.ACTIVE, statusForPayingUser = AdsStatus.ACTIVE),
                interstitials = media.interstitials.copy(status = interstitial, statusForFirstSession = firstSession,
                    minIntervalInMilliseconds = 60_000, maxImpressionsPerSession = 2)
            )
        )
    }

    private fun reason(adType: AdType, adsConfig: AdsConfig) =
        (service.shouldShowAd(adType, adsConfig, false, false) as? ShowAdPolicyReject)?.displayFailedReason

    @Test
    fun payingUsersGetNoInterstitialsButKeepRewardedVideos() {
        userType = UserType.PAYING_USER_USER_TYPE
        assertEquals(DisplayFailedReason.REGULAR_INTERSTITIAL_TO_PAYING_USER, reason(AdType.INTERSTITIAL, config()))
        // The same paying user still gets rewarded videos.
        assertEquals(null, reason(AdType.REWARDED_VIDEO, config()))
    }

    @Test
    fun disabledAdsFirstSessionCapsAndIntervalsReject() {
        assertEquals(null, reason(AdType.INTERSTITIAL, config()))
        // Ads switched off as a whole give ADS_DISABLED, even though each media type stays active.
        assertEquals(DisplayFailedReason.ADS_DISABLED, reason(AdType.INTERSTITIAL, config().copy(adsEnabled = false)))
        assertEquals(DisplayFailedReason.INTERSTITIAL_DISABLED, reason(AdType.INTERSTITIAL, config(interstitial = AdsStatus.INACTIVE)))
        // A fresh install makes the session count as a first session, so the first-session status
        // applies; the flag is cleared again right after so it does not affect the later checks.
        freshInstall = true
        assertEquals(DisplayFailedReason.INTERSTITIAL_FIRST_SESSION_DISABLED, reason(AdType.INTERSTITIAL, config(firstSession = AdsStatus.INACTIVE)))
        freshInstall = false
        // The last show is stamped at the current monotonic time, so about 0 ms have passed, well
        // under the 60_000 ms minimum.
        shows = ShownInformation(AdType.INTERSTITIAL, 1, MonotonicTimer.currentTimeMillis())
        assertEquals(DisplayFailedReason.INTERSTITIAL_MIN_INTERVAL_BETWEEN_DISPLAYS, reason(AdType.INTERSTITIAL, config()))
        // A count of 2 reaches the per-session limit of 2.
        shows = ShownInformation(AdType.INTERSTITIAL, 2, 0L)
        assertEquals(DisplayFailedReason.INTERSTITIAL_MAX_IMPRESSIONS_PER_SESSION, reason(AdType.INTERSTITIAL, config()))
    }
}
