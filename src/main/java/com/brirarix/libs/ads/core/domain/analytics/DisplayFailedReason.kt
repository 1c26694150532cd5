/*
 * Reasons an ad display can fail, each carrying the string that is tracked for it. They are
 * grouped into general causes, rules for paying users, and per-format rules for banners,
 * interstitials and rewarded videos such as first session, impressions per session and minimum
 * interval.
 */
package com.brirarix.libs.ads.core.domain.analytics

/**
 * The reason string, not the constant name, is the tracked value, and they often differ, for
 * example REWARDED_VIDEO_DISABLED is tracked as "VideoDisabled".
 */
enum class DisplayFailedReason(val reason: String) {
    NO_INTERNET_CONNECTION("NoInternetConnection"),
    EMPTY_WATERFALL("EmptyWaterfall"),
    NO_AD_AVAILABLE("NoAdAvailable"),
    ALREADY_SHOWING_AD("AlreadyShowingAd"),
    ADS_DISABLED("AdsDisabled"),
    // Interstitials for user that has payed
    REGULAR_INTERSTITIAL_TO_PAYING_USER("RegularInterstitialToPayingUser"),
    // Videos for user that has payed
    REGULAR_VIDEO_TO_PAYING_USER("RegularVideoToPayingUser"),
    INTERSTITIAL_TO_PAYING_USER_DISABLED("InterstitialToPayingUserDisabled"),
    VIDEO_TO_PAYING_USER_DISABLED("VideoToPayingUserDisabled"),
    // Banners
    BANNER_TO_PAYING_USER_DISABLED("BannerToPayingUserDisabled"),
    BANNER_DISABLED("BannerDisabled"),
    BANNER_FIRST_SESSION_DISABLED("BannerFistSessionDisabled"),
    BANNER_MAX_IMPRESSIONS_PER_SESSION("BannerMaxPerSession"),
    BANNER_MIN_INTERVAL_BETWEEN_DISPLAYS("BannerMinInterval"),
    // Interstitials
    INTERSTITIAL_DISABLED("InterstitialDisabled"),
    INTERSTITIAL_ADNET_ERROR("InterstitialAdNetError"),
    INTERSTITIAL_FIRST_SESSION_DISABLED("InterstitialFirsSessionDisabled"),
    INTERSTITIAL_MAX_IMPRESSIONS_PER_SESSION("InterstitialMaxPerSession"),
    INTERSTITIAL_MIN_INTERVAL_BETWEEN_DISPLAYS("InterstitialMinInterval"),
    // Videos
    REWARDED_VIDEO_DISABLED("VideoDisabled"),
    REWARDED_VIDEO_ADNET_ERROR("VideoAdNetError"),
    REWARDED_VIDEO_FIRST_SESSION_DISABLED("VideoFirstSessionDisabled"),
    REWARDED_VIDEO_MAX_IMPRESSIONS_PER_SESSION("VideoMaxPerSession"),
    REWARDED_VIDEO_MIN_INTERVAL_BETWEEN_DISPLAYS("VideoMinInterval"),
    UNKNOWN_REASON("Unknown_reason"),
    /**
     * Tracked as "OnetimeAd", a name unrelated to the constant's wording.
     */
    PRIMARY_WATERFALL_IN_ONE_TIME_AD("OnetimeAd")
}
