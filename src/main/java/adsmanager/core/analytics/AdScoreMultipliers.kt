package adsmanager.core.analytics

/**
 * Ad-score multipliers for the creative, the ad network and the eCPM.
 */
data class AdScoreMultipliers(
    val creative: Double,
    val adNet: Double,
    val ecpm: Double,
)
