/*
 * Decides whether an ad of a given type may be displayed, and returns either a success or a
 * rejection that carries the matching display-failed reason. shouldShowAd runs its checks in a
 * fixed order and stops at the first failure: first the enablement checks in adsEnabled (all ads,
 * the type, the type on a fresh install, the session impression cap), then the minimum interval
 * since the last display, then the minimum interval since the last view request. adsEnabled can
 * also be called on its own, so callers can ask about enablement without the timing checks.
 * Session counters and timestamps come from sessionService on each check, and elapsed time comes
 * from timer; this class only reads them.
 */
package com.brirarix.libs.ads.core.infrastructure.policies

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason.*
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.policies.AdsEnablePolicy
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicy
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyResult
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicySuccess
import com.brirarix.libs.ads.core.domain.session.LastViewRequest
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.session.ShownInformation
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import java.util.concurrent.TimeUnit

/**
 * This Policy will reject any Ad display if:
 * - All Ads are disabled
 * - The Ad type is disabled
 * - The Ad type is disabled for the first session but this is the first session
 * - The maximum impressions per session for the Ad type has been reached
 * - the minimum interval between Ad displays of the same Ad type hasn't been reached
 */
internal class AdsDisabledPolicy(
    private val sessionService: SessionService,
    private val timer: Timer
) : AdsEnablePolicy, ShowAdPolicy {

    private val log = Logger(logTag = this, packageName = LoggingPackage.POLICIES)

    override fun shouldShowAd(
        adType: AdType,
        adsConfig: AdsConfig,
        isFallbackWaterfall: Boolean,
        isRTBProvider: Boolean
    ): ShowAdPolicyResult {
        // apply hands back the adsEnabled result unchanged, so the chain only orders the steps;
        // each return inside a lambda exits shouldShowAd itself with that rejection.
        adsEnabled(adType, adsConfig).apply {
            if (this is ShowAdPolicyReject) return this
        }.also {
            if (!satisfiesDisplayMinInterval(adType, adsConfig)) {
                log.debug("min interval not satisfied", mapOf(
                    "type" to LogType.POLICY,
                    "adType" to adType
                ))
                // The display-interval check runs only after enablement passes, so a disabled or
                // capped type never reports an interval reason.
                return ShowAdPolicyReject(getMinIntervalReason(adType))
            }
        }.also {
            if (!satisfiesViewRequestsMinInterval(adType)) {
                log.debug("min interval between view-request not satisfied", mapOf(
                    "type" to LogType.POLICY,
                    "adType" to adType
                ))
                // A recent view request is reported as ALREADY_SHOWING_AD for every ad type, not
                // as a per-type reason.
                return ShowAdPolicyReject(ALREADY_SHOWING_AD)
            }
        }
        return ShowAdPolicySuccess()
    }

    override fun adsEnabled(
        adType: AdType,
        adsConfig: AdsConfig
    ): ShowAdPolicyResult {

        // Checks run from broadest to narrowest, so when ads are disabled globally the result is
        // ADS_DISABLED even if the type is disabled too.
        return if (adsConfig.adsDisabled()) {
            log.debug("all ads disabled", mapOf(
                "type" to LogType.POLICY,
                "adType" to adType
            ))
            ShowAdPolicyReject(ADS_DISABLED)
        } else {
            if (adsConfig.adTypeDisabled(adType)) {
                log.debug("adType disabled", mapOf(
                    "type" to LogType.POLICY,
                    "adType" to adType
                ))
                ShowAdPolicyReject(getReasonForAdTypeDisabled(adType))
            } else {
                // freshInstall is read from the current session on every call, so the
                // first-session block applies only while that flag is set.
                if (sessionService.get().freshInstall && adsConfig.adTypeDisabledForFirstSession(
                        adType
                    )
                ) {
                    log.debug("adType for first session disabled", mapOf(
                        "type" to LogType.POLICY,
                        "adType" to adType
                    ))
                    return ShowAdPolicyReject(getReasonForAdsDisabledFirstSession(adType))
                }
                // Reached only when the type is enabled and not blocked for a first session.
                if (!satisfiesImpressionCapping(adType, adsConfig)) {
                    log.debug("adType session capping satisfied", mapOf(
                        "type" to LogType.POLICY,
                        "adType" to adType
                    ))
                    return ShowAdPolicyReject(getReasonForImpressionCapping(adType))
                }
                return ShowAdPolicySuccess()
            }
        }
    }

    private fun satisfiesDisplayMinInterval(
        adType: AdType,
        adsConfig: AdsConfig
    ): Boolean {
        return adsConfig.getMinIntervalBetweenDisplaysForAdType(adType)
            .run {
                // A disabled interval setting means no limit at all.
                if (!enabled) {
                    return true
                }
                // A type with no show record falls back to a zero-filled record, so its last show
                // time counts as 0.
                val shownInfo = sessionService.get().adShowsInformation[adType]
                    ?: ShownInformation(adType, 0, 0)
                // The comparison is inclusive. For example, with minIntervalInMilliseconds 30000,
                // a display 20000 ms ago fails and one exactly 30000 ms ago passes.
                timer.elapsedTimeSince(shownInfo.lastShowTimeStamp,
                    TimeUnit.MILLISECONDS) >= minIntervalInMilliseconds
            }
    }

    private fun satisfiesViewRequestsMinInterval(adType: AdType): Boolean {
        // With no view request recorded for this type, the timestamp defaults to 0L, so the
        // elapsed time is measured from 0.
        val lastViewRequest = sessionService.get().lastViewRequestByAdType[adType]
            ?: LastViewRequest(adType, 0L)
        // at least 5 seconds since the last view request of this ad type
        return timer.elapsedTimeSince(lastViewRequest.timeStamp,
            TimeUnit.MILLISECONDS) >= Constants.MIN_INTERVAL_BETWEEN_VIEW_REQUESTS_IN_MILLIS
    }

    private fun satisfiesImpressionCapping(
        adType: AdType,
        adsConfig: AdsConfig
    ): Boolean {
        return adsConfig.getMaxImpressionPerSessionForAdType(adType)
            .run {
                // A disabled cap setting allows unlimited impressions.
                if (!enabled) {
                    return true
                }

                // A cap of zero or less counts as unlimited instead of blocking every show.
                if (maxImpressions <= 0) {
                    return true
                }

                val shownInfo = sessionService.get().adShowsInformation[adType]
                    ?: ShownInformation(adType, 0, 0)
                // For example, with maxImpressions 3, shows of 0, 1 and 2 pass, and the check
                // fails once shows reaches 3.
                shownInfo.shows < maxImpressions
            }
    }

    private fun getReasonForAdsDisabledFirstSession(adType: AdType): DisplayFailedReason {
        // These when blocks cover every AdType without an else branch, so a new AdType constant
        // stops compilation until each mapping gets a reason.
        return when (adType) {
            AdType.BANNER -> BANNER_FIRST_SESSION_DISABLED
            AdType.INTERSTITIAL -> INTERSTITIAL_FIRST_SESSION_DISABLED
            AdType.REWARDED_VIDEO -> REWARDED_VIDEO_FIRST_SESSION_DISABLED
        }
    }

    /**
     * Used only by the session impression-cap rejection in adsEnabled.
     */
    private fun getReasonForImpressionCapping(adType: AdType): DisplayFailedReason {
        return when (adType) {
            AdType.BANNER -> BANNER_MAX_IMPRESSIONS_PER_SESSION
            AdType.INTERSTITIAL -> INTERSTITIAL_MAX_IMPRESSIONS_PER_SESSION
            AdType.REWARDED_VIDEO -> REWARDED_VIDEO_MAX_IMPRESSIONS_PER_SESSION
        }
    }

    /**
     * Used when the config disables this type while ads overall are still enabled.
     */
    private fun getReasonForAdTypeDisabled(adType: AdType): DisplayFailedReason {
        return when (adType) {
            AdType.BANNER -> BANNER_DISABLED
            AdType.INTERSTITIAL -> INTERSTITIAL_DISABLED
            AdType.REWARDED_VIDEO -> REWARDED_VIDEO_DISABLED
        }
    }

    /**
     * Used only by shouldShowAd; adsEnabled never returns a min-interval reason.
     */
    private fun getMinIntervalReason(adType: AdType): DisplayFailedReason {
        return when (adType) {
            AdType.BANNER -> BANNER_MIN_INTERVAL_BETWEEN_DISPLAYS
            AdType.INTERSTITIAL -> INTERSTITIAL_MIN_INTERVAL_BETWEEN_DISPLAYS
            AdType.REWARDED_VIDEO -> REWARDED_VIDEO_MIN_INTERVAL_BETWEEN_DISPLAYS
        }
    }
}
