/*
 * Holds per-placement ad state: the daily count and four rule flags are mutable, and each rule
 * flag defaults to true.
 */
package adsmanager.core.api

data class PlacementState(
    val enabled: Boolean,
    val id: String,
    var dailyImpressionCount: Int,
    val maxImpressionsPerDay: Int,
    val maxImpressionsPerDayEnabled: Boolean,
    val adType: AdType,
    var passesPayingUserRule: Boolean = true,
    var passesFirstSessionRule: Boolean = true,
    var passesShowedAdRecentlyRule: Boolean = true,
    var passesDailyLimitRule: Boolean = true,
)
