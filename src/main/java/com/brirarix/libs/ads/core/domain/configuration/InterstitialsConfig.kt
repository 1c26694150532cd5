/*
 * Interstitial ad settings: a base status with paying-user and first-session variants, plus
 * millisecond timings and count limits.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class InterstitialsConfig(
    val status: AdsStatus,
    val statusForPayingUsers: AdsStatus,
    val statusForFirstSession: AdsStatus,
    val cacheTimeoutInMilliseconds: Int,
    val minIntervalInMilliseconds: Int,
    val maxImpressionsPerSession: Int,
    val cacheMaxRetries: Int
)
