package adsmanager.core.mediation.aps

/** The ad formats APS can bid on. */
enum class ApsFormat {
    /**
     * Banner and leaderboard are separate formats, matching the two banner slots.
     */
    BANNER,
    LEADERBOARD,
    INTERSTITIAL,
    REWARDED_VIDEO,
    INSTREAM_VIDEO,
}
